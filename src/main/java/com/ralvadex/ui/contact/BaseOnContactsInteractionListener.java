package com.ralvadex.ui.contact;

/**
 * Events shared by every contact list host.
 */
public interface BaseOnContactsInteractionListener {

    /**
     * Called when the list's selection has been cleared.
     */
    public void onSelectionCleared();
}
