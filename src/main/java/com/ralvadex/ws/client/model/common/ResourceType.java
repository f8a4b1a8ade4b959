/*
 * Defines a fixed set of resource type constants keyed by string value, and maps a string back to
 * one of them through a lookup over a private array.
 */
package com.ralvadex.ws.client.model.common;

import com.ralvadex.util.StringEnum;

/**
 * The type of a resource.
 */
public class ResourceType extends StringEnum {
	public static final ResourceType GROUP = new ResourceType("group");
	public static final ResourceType USER_LOCALSTORAGE = new ResourceType("user_localstorage");
	public static final ResourceType USER_CLOAK = new ResourceType("user_cloak");
	public static final ResourceType USER_FILEUPLOAD = new ResourceType("user_fileupload");
	public static final ResourceType USER_CLKCERT = new ResourceType("user_clkcert");

	/**
	 * valueOf searches only this array, so a new constant resolves only after it is added here as
	 * well.
	 */
	private static ResourceType[] values = { GROUP, USER_LOCALSTORAGE, USER_CLOAK, USER_FILEUPLOAD, USER_CLKCERT };

	private ResourceType(String value) {
		super(value);
	}

	/**
	 * The match against the values array is done by StringEnum's two-argument valueOf.
	 */
	public static ResourceType valueOf(String value) {
		return valueOf(value, values);
	}
}
