/*
 * Maps one row of the license_solicitation table onto typed DbModel properties and lets that row
 * pass between Android components as a Parcelable. A row is filled in one of two ways. withInfo
 * hands the copy to the web-service object's copyTo. The Parcel constructor reads back what
 * writeToParcel wrote, so those two must keep the same field order. Equality and hashing look only
 * at the solicitation id, and the default sort puts the latest sent_at first.
 */
package com.ralvadex.db.tables;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.license.solicitation.LicenseSolicitationInfo;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;


public class LicenseSolicitation extends DbModel implements Parcelable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "license_solicitation";
    public static final String COL_SOLICITATION_ID = "solicitation_id";
    public static final String COL_RESOURCE_TYPE = "resource_type";
    public static final String COL_RESOURCE_ID = "resource_id";
    public static final String COL_RESOURCE_NAME = "resource_name";
    public static final String COL_SOLICITOR = "solicitor";
    public static final String COL_APPROVER = "approver";
    public static final String COL_LICENSE = "license";
    public static final String COL_ACCESS_RIGHTS = "access_rights";
    public static final String COL_SENT_AT = "sent_at";
    public static final String COL_UNREAD = "unread";
    public static final String COL_HIDDEN = "hidden";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    public final UuidProperty solicitationId = (UuidProperty) newUuidProperty(COL_SOLICITATION_ID).required();
    public final StringProperty resourceType = (StringProperty) newStringProperty(COL_RESOURCE_TYPE).required();
    @QueryKey
    public final StringProperty resourceId = (StringProperty) newStringProperty(COL_RESOURCE_ID).required();
    public final StringProperty resourceName = (StringProperty) newStringProperty(COL_RESOURCE_NAME).required();
    public final StringProperty solicitor = (StringProperty) newStringProperty(COL_SOLICITOR).required();
    public final StringProperty approver = (StringProperty) newStringProperty(COL_APPROVER).required();
    public final StringProperty license = (StringProperty) newStringProperty(COL_LICENSE).required();
    public final StringProperty accessRights = newStringProperty(COL_ACCESS_RIGHTS);
    public final TimestampProperty sentAt = newTimestampProperty(COL_SENT_AT);
    public final BooleanProperty unread = newBooleanProperty(COL_UNREAD);
    public final BooleanProperty hidden = newBooleanProperty(COL_HIDDEN);

    /**
     * A new solicitation starts unread and not hidden. The Parcel and info constructors do not set
     * these two defaults themselves.
     */
    public LicenseSolicitation() {
        init();
        unread.set(true);
        hidden.set(false);
    }

    @Override
    protected void init() {
        super.init();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so moving one read shifts every
     * later field. The row id, sentAt, unread and hidden go through readValue, so a null written
     * on the other side leaves that property unset.
     */
    public LicenseSolicitation(Parcel in) {
        Long rowId = (Long) in.readValue(Long.class.getClassLoader());
        if (rowId != null) this.id.set(rowId);
        this.solicitationId.set((String)in.readSerializable());
        this.resourceType.set(in.readString());
        this.resourceId.set(in.readString());
        this.resourceName.set(in.readString());
        this.solicitor.set(in.readString());
        this.approver.set(in.readString());
        this.license.set(in.readString());
        this.accessRights.set(in.readString());
        Long sentAtValue = (Long) in.readValue(Long.class.getClassLoader());
        if (sentAtValue != null) this.sentAt.set(sentAtValue);
        Boolean unreadValue = (Boolean) in.readValue(Boolean.class.getClassLoader());
        if (unreadValue != null) this.unread.set(unreadValue);
        Boolean hiddenValue = (Boolean) in.readValue(Boolean.class.getClassLoader());
        if (hiddenValue != null) this.hidden.set(hiddenValue);
    }

    /**
     * withInfo returns early on a null info, so in that case no column is copied before init runs.
     */
    public LicenseSolicitation(LicenseSolicitationInfo info) {
        this.withInfo(info);
        this.init();
    }

    /**
     * Returns this so the call chains, as in new LicenseSolicitation(info).setUnread(false).
     */
    public LicenseSolicitation setUnread(boolean unread) {
        this.unread.set(unread);
        return this;
    }

    /**
     * A null info is ignored and the model is returned unchanged. Otherwise info.copyTo writes its
     * values into this model's properties.
     */
    public LicenseSolicitation withInfo(LicenseSolicitationInfo info) {
        if (info == null) {
            return this;
        }
        info.copyTo(this);
        return this;
    }

    /**
     * Performs the same copy as withInfo(info), then sets unread to true only when copyTo left it
     * null, so an unread value already in the copied data is kept. The two branches differ only in
     * what they log. user must be non-null, because user.equals is called on it.
     */
    public LicenseSolicitation withInfo(LicenseSolicitationInfo info, String user) {
        if (info == null) {
            return this;
        }
        info.copyTo(this);

        if(user.equals(info.solicitor.get())) {
            Log.d(LogUtil.getTag(), "In LicenseSolicitation withInfo resourceName " + info.resourceName.get() );
            Log.d(LogUtil.getTag(), "In LicenseSolicitation withInfo user " + user );
            Log.d(LogUtil.getTag(), "In LicenseSolicitation withInfo solicitor " + info.solicitor.get() );
            if(this.unread.get() == null) this.unread.set(true);
        }
        else if (!user.equals(info.solicitor.get())) {
            Log.d(LogUtil.getTag(), "In LicenseSolicitation withInfo user != solicitor. " +
                    "user " + user + " solicitor " + info.solicitor.get() );
            if(this.unread.get() == null) this.unread.set(true);
        }
        return this;
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    /**
     * Two solicitations are equal when their solicitationId properties are equal, whatever their
     * row id or other columns hold.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof LicenseSolicitation
                && this.solicitationId.equals(((LicenseSolicitation) obj).solicitationId);
    }

    /**
     * Hashes only the solicitation id value and returns 0 while the id is unset, in line with
     * equals looking at that id alone.
     */
    @Override
    public int hashCode() {
        return solicitationId.get() == null ? 0 : solicitationId.get().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // This field order is the contract with the Parcel constructor. writeValue lets null pass
        // through for the row id, sentAt, unread and hidden. solicitationId goes through
        // writeSerializable and is cast back to String when read.
        out.writeValue(id.get());
        out.writeSerializable(solicitationId.get());
        out.writeString(resourceType.get());
        out.writeString(resourceId.get());
        out.writeString(resourceName.get());
        out.writeString(solicitor.get());
        out.writeString(approver.get());
        out.writeString(license.get());
        out.writeString(accessRights.get());
        out.writeValue(sentAt.get());
        out.writeValue(unread.get());
        out.writeValue(hidden.get());
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel by way of the Parcel constructor.
     */
    public static final Parcelable.Creator<LicenseSolicitation> CREATOR =
            new Creator<LicenseSolicitation>() {
        @Override
        public LicenseSolicitation createFromParcel(Parcel parcel) {
            return new LicenseSolicitation(parcel);
        }

        @Override
        public LicenseSolicitation[] newArray(int i) {
            return new LicenseSolicitation[i];
        }
    };

    @Override
    public String getDefaultSortOrder() {
        // Sorts by sent_at descending, so the most recently sent solicitation is listed first.
        return COL_SENT_AT + " desc";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
