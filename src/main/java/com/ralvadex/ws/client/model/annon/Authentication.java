package com.ralvadex.ws.client.model.annon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate which authentication scheme should be used by
 * particular service.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Authentication {

	public static enum Type {

		/** No authentication required. */
		NONE,

		/** Use current user session. */
		SESSION,

		/** Use current app-wide bond. */
		APP
	}

	/**
	 * Defaults to NONE, so a request class annotated without a value is sent with no credentials.
	 */
	Type value() default Type.NONE;

}
