/*
 * Maps one row of the license_reply table to typed properties and fills them from the
 * LicenseReplyInfo web-service model through its copyTo. The no-argument constructor sets unread
 * to true and hidden to false after init(), while the info constructor sets neither. The
 * two-argument withInfo then sets the unread flag from the reply's result and from whether the
 * given user is the approver.
 */
package com.ralvadex.db.tables;

import android.net.Uri;
import android.util.Log;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.license.reply.LicenseReplyInfo;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * Represents a reply from the approver to the solicitor's license request.
 *
 */
public class LicenseReply extends DbModel {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "license_reply";
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

	public static final String COL_REPLY_ID = "reply_id";
    public static final String COL_RESULT = "result";
    public static final String COL_LICENSE = "license";
    public static final String COL_LICENSE_ID = "license_id";
    public static final String COL_ACCESS_RIGHTS = "access_rights";
    
    public static final String COL_RESOURCE_ID = "resource_id";
    public static final String COL_RESOURCE_TYPE = "resource_type";
    public static final String COL_RESOURCE_NAME = "resource_name";
    public static final String COL_SOLICITOR = "solicitor";
	public static final String COL_APPROVER = "approver";
    public static final String COL_SOLICITATION_ID = "solicitation_id";
    public static final String COL_SENT_AT = "sent_at";
    public static final String COL_UNREAD = "unread";
    public static final String COL_HIDDEN = "hidden";

	public final UuidProperty replyId = (UuidProperty) newUuidProperty(COL_REPLY_ID).required();
	public final StringProperty result = (StringProperty)newStringProperty(COL_RESULT).required();
	public final UuidProperty solicitationId = (UuidProperty) newUuidProperty(COL_SOLICITATION_ID).required();

	public final StringProperty resourceType = (StringProperty)newStringProperty(COL_RESOURCE_TYPE).required();
    @QueryKey
	public final StringProperty resourceId = (StringProperty)newStringProperty(COL_RESOURCE_ID).required();
	public final StringProperty resourceName = (StringProperty)newStringProperty(COL_RESOURCE_NAME).required();

	public final StringProperty solicitor = (StringProperty)newStringProperty(COL_SOLICITOR).required();
	public final StringProperty approver = (StringProperty)newStringProperty(COL_APPROVER).required();
	public final StringProperty license = (StringProperty)newStringProperty(COL_LICENSE).optional();
    public final StringProperty accessRights = (StringProperty)newStringProperty(COL_ACCESS_RIGHTS).optional();
	public final TimestampProperty sentAt = (TimestampProperty)newTimestampProperty(COL_SENT_AT).optional();
	public final UuidProperty licenseId = (UuidProperty)newUuidProperty(COL_LICENSE_ID).optional();
	public final BooleanProperty unread = newBooleanProperty(COL_UNREAD);
	public final BooleanProperty hidden = newBooleanProperty(COL_HIDDEN);

    public LicenseReply() {
    	super();
    	init();
    	Log.d(LogUtil.getTag(), "In constructor of LicenseReply");
    	// These defaults are applied after init(), so a new empty reply starts unread and not
    	// hidden.
    	unread.set(true); // default
    	hidden.set(false);  // default
    }

    /**
     * Unlike the no-argument constructor, this one does not apply the unread and hidden defaults,
     * so those keep whatever copyTo left.
     */
    public LicenseReply(final LicenseReplyInfo info) {
    	withInfo(info);
    	init();
    }

	@Override
	protected void init() {
		super.init();
	}

	public LicenseReply withInfo(LicenseReplyInfo info) {
		if (info == null) {
			return this;
		}
		info.copyTo(this);
		return this;
	}
	
	/**
	 * user must be non-null, or the equals calls below throw.
	 */
	public LicenseReply withInfo(LicenseReplyInfo info, String user) {
		if (info == null) {
			return this;
		}
		info.copyTo(this);
		// An ACCEPTED or REJECTED reply whose approver is the given user is marked read. For
		// example, a result of ACCEPTED with user equal to approver gives unread false. If the
		// user is the approver and the result is anything else, unread is left as copyTo set it.
		if ((LicenseResult.ACCEPTED.toString().equals(info.result.get()) 
				|| LicenseResult.REJECTED.toString().equals(info.result.get())) 
				&& user.equals(info.approver.get())) {
			Log.d(LogUtil.getTag(), "In LicenseReply withInfo resourceName " + info.resourceName.get());
			Log.d(LogUtil.getTag(), "In LicenseReply withInfo result " + info.result.get());
			Log.d(LogUtil.getTag(), "In LicenseReply withInfo user " + user);
			Log.d(LogUtil.getTag(), "In LicenseReply withInfo approver " + info.approver.get());
			unread.set(false);
		} else if (!user.equals(info.approver.get())) {
			Log.d(LogUtil.getTag(), "In LicenseReply withInfo user != approver. user " + user + " approver " + info.approver.get());
			if (unread.get() == null) {
				unread.set(true);
			}
		}

		return this;
	}

	public LicenseReply setUnread(boolean isUnread) {
		unread.set(isUnread);
		return this;
	}

   	public Uri getUri() {
        return URI;
    }	
    
	@Override
	public String getDefaultSortOrder() {
		// Newest replies first, by send time.
		return COL_SENT_AT+" desc";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
