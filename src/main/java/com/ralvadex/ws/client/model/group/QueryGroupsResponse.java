/*
 * Reads a page of groups. The anonymous TypeReference keeps the List<GroupInfo> type at runtime,
 * so Jackson can build GroupInfo elements.
 */
package com.ralvadex.ws.client.model.group;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * QueryGroupsResponse
 * 
 */
public class QueryGroupsResponse extends QueryResponse<GroupInfo>{

	public QueryGroupsResponse() {
		super( new TypeReference<List<GroupInfo>>(){});
	}	
}
