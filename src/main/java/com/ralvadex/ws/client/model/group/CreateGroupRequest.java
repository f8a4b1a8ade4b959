/*
 * Describes the body of a session-authenticated POST to /groups that creates a group. Each public
 * field declares one wire key, whether it is required, and the validator that reports a specific
 * ServiceError. validate() first runs the inherited per-property checks and then passes the type
 * and owner pair to GroupUtil for a combined check.
 */
package com.ralvadex.ws.client.model.group;

import android.content.Context;

import com.ralvadex.enumeration.GroupType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.GroupUtil;
import com.ralvadex.ws.client.utils.Validators;

/**
 * CreateGroupRequest
 * 
 */
@ServiceEndpoint( method = "POST", path = "/groups" )
@Authentication( Authentication.Type.SESSION )
public class CreateGroupRequest extends Request{

	/**
	 * Required, and checked against GroupType, with INVALID_GROUP_TYPE as the reported error.
	 */
	public final Property<GroupType> 
	groupType = newProperty("group_type", GroupType.class).required().with(Validators.object(GroupType.class, ServiceError.INVALID_GROUP_TYPE));
	
	public final StringProperty
	groupOwner = (StringProperty) newStringProperty("group_owner").trim().lower().optional().with( Validators.string( ServiceError.INVALID_GROUP_OWNER ) );
	
	public final StringProperty
	groupName = (StringProperty) newStringProperty("group_name").trim().required().with( Validators.string( ServiceError.INVALID_GROUP_NAME ) );
	
	public final StringProperty
	description = (StringProperty) newStringProperty("description").trim().optional();
	
	/**
	 * Optional, but any value given must pass the timeuuid check, or it fails as
	 * INVALID_PARENT_GROUP_ID.
	 */
	public final UuidProperty
	parentId = (UuidProperty) newUuidProperty("parent_id").optional().with(Validators.timeuuid(ServiceError.INVALID_PARENT_GROUP_ID));
	
	public final StringProperty
	avatar = (StringProperty) newStringProperty("avatar").trim().optional();
	
	public CreateGroupRequest(Context context) {
		super(context);
	}

	@Override
	public void validate() throws ServiceException {
		// Runs first, so a failing single-property check throws before the cross-field check below
		// is reached.
		super.validate();
		GroupUtil.validateGroupParams(this, groupType, groupOwner);
	} 
	
}
