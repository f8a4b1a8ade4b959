/*
 * Generic reply to a list query, holding a total, a version and the list itself. The list property
 * takes its element type from the TypeReference each subclass passes to the constructor.
 */
package com.ralvadex.ws.client.model.common;

import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryResponse<T> extends Response {
	public final LongProperty total = newLongProperty("total");
	
	public final LongProperty version = newLongProperty("version");

	public final Property<List<T>> list;

	public QueryResponse(TypeReference<List<T>> typeRef) {
		list = newProperty("list", typeRef);
	}

}
