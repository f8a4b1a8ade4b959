/*
 * Describes a paged, session-authenticated GET on /groups that can filter by group type and owner.
 * The paging fields come from RangeQueryRequest. validate() adds GroupUtil's check of the type and
 * owner pair after the inherited checks.
 */
package com.ralvadex.ws.client.model.group;

import android.content.Context;

import com.ralvadex.enumeration.GroupType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.RangeQueryRequest;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.GroupUtil;
import com.ralvadex.ws.client.utils.Validators;

/**
 * QueryGroupsRequest
 * 
 */
@ServiceEndpoint(method = "GET", path = "/groups" )
@Authentication(Authentication.Type.SESSION)
public class QueryGroupsRequest extends RangeQueryRequest {
	
	/**
	 * Optional here, unlike in CreateGroupRequest, but any value given must still be a GroupType.
	 */
	public final Property<GroupType> 
	groupType = newProperty("group_type", GroupType.class).optional().with(Validators.object(GroupType.class, ServiceError.INVALID_GROUP_TYPE));
	
	public final StringProperty
	groupOwner = (StringProperty) newStringProperty("group_owner").trim().lower().optional().with( Validators.string( ServiceError.INVALID_GROUP_OWNER ) );
	
	public QueryGroupsRequest(Context context){
		super( context );
		// The cursor is inherited, so its validator is attached here: the cursor must be a
		// timeuuid and fails as INVALID_GROUP_ID.
		cursor.with(Validators.timeuuid(ServiceError.INVALID_GROUP_ID));
	}
	
	@Override
	public void validate() throws ServiceException {
		super.validate();
		GroupUtil.validateGroupParams(this, groupType, groupOwner);
	}	
}
