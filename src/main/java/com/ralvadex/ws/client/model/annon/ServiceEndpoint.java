package com.ralvadex.ws.client.model.annon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate service endpoint request path and method.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceEndpoint {

	/**
	 * HTTP verb, such as GET, POST or DELETE, paired with the path below.
	 */
	String method();

	String path();
}
