package com.ralvadex.data;

/**
 * An object known by a string id. Selector.IdExtractor and Selector.IdSelector (cloak.utils) read
 * the id through it.
 */
public interface IdObject {
	String getId();
}
