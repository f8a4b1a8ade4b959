/*
 * Reads a page of group members. The TypeReference keeps the List<GroupMemberInfo> element type,
 * so each entry decodes as GroupMemberInfo.
 */
package com.ralvadex.ws.client.model.group.member;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * QueryGroupMembersResponse
 * 
 */
public class QueryGroupMembersResponse extends QueryResponse<GroupMemberInfo>{

	public QueryGroupMembersResponse() {
		super(new TypeReference<List<GroupMemberInfo>>() {});
	}	
}
