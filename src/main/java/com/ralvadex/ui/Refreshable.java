package com.ralvadex.ui;

/**
 * Activity implements this if refreshable.
 */
public interface Refreshable {
    /**
     * Asks the implementing activity to reload its data.
     */
    void refresh();
}
