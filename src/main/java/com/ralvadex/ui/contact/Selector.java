package com.ralvadex.ui.contact;

import java.util.Map;

/**
 * Exposes the users currently checked, as a map keyed by Integer.
 */
public interface Selector {
    /**
     * Gets the current set of users that have been selected.
     *
     * @return the list of currently checked users
     */
    public Map<Integer, IdNamePair> getSelected();
}
