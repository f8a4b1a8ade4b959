/*
 * Maps one row of the account table to typed properties, each bound to a column named by the
 * constants below. QueryHelper reaches the table through getUri, orders plain list queries by
 * getDefaultSortOrder, and moves values through the DbModel cursor and ContentValues conversions.
 * An Account is built empty for reading from a cursor, or filled from a service AccountInfo
 * through withInfo. accountName is the only field marked as a query key.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.enumeration.AccountType;
import com.ralvadex.ws.client.model.account.AccountInfo;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class Account extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "account";

    public static final String COL_ACCOUNT_NAME = "account_name";
    public static final String COL_DISPLAY_NAME = "account_display_name";
    public static final String COL_ACCOUNT_ADDRESS = "account_address";
    public static final String COL_ACCOUNT_PLACE = "account_place";
    public static final String COL_ACCOUNT_LOCATION = "account_location";
    public static final String COL_ACCOUNT_AVATAR = "account_avatar";
    public static final String COL_CONTACT_NAME = "contact_name";
    public static final String COL_CONTACT_EMAIL = "contact_email";
    public static final String COL_CONTACT_ADDRESS = "contact_address";
    public static final String COL_CONTACT_POSTAL_CODE = "contact_postal_code";
    public static final String COL_CONTACT_PHONE = "contact_phone";
    public static final String COL_DOMAINS = "domains";
    public static final String COL_STATUS = "status";
    public static final String COL_TYPE = "type";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_CREATED_BY = "created_by";
    public static final String COL_LAST_MODIFIED_AT = "last_modified_at";
    public static final String COL_LAST_MODIFIED_BY = "last_modified_by";

    /**
     * Built once from the table name, and every instance returns this same Uri, so all inserts,
     * updates, deletes and queries on accounts go to one provider path.
     */
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    /**
     * required() and optional() return a less specific type than the builder, hence the cast back
     * to the concrete property class on each field.
     */
    @QueryKey(0)
    public final StringProperty accountName = (StringProperty) newStringProperty(COL_ACCOUNT_NAME)
            .required();

    public final StringProperty displayName = (StringProperty) newStringProperty(COL_DISPLAY_NAME)
            .optional();

    public final StringProperty accountAddress = (StringProperty)
            newStringProperty(COL_ACCOUNT_ADDRESS).optional();

    public final StringProperty accountPlace = (StringProperty)
            newStringProperty(COL_ACCOUNT_PLACE).optional();

    public final StringProperty accountLocation = (StringProperty)
            newStringProperty(COL_ACCOUNT_LOCATION).optional();

    public final StringProperty status = (StringProperty) newStringProperty(COL_STATUS).required();

    /**
     * Holds an AccountType constant rather than raw text; withInfo converts the service's type
     * string into it.
     */
    public final Property<AccountType> type = newProperty(COL_TYPE, AccountType.class).required();

    public final StringProperty accountAvatar = (StringProperty)
            newStringProperty(COL_ACCOUNT_AVATAR).optional();

    public final StringSetProperty domains = newStringSetProperty(COL_DOMAINS);

    public final StringProperty contactName = (StringProperty) newStringProperty(COL_CONTACT_NAME)
            .optional();

    public final StringProperty contactEmail = (StringProperty) newStringProperty(COL_CONTACT_EMAIL)
            .optional();

    public final StringProperty contactAddress = (StringProperty)
            newStringProperty(COL_CONTACT_ADDRESS).optional();

    public final StringProperty contactPostalCode = (StringProperty)
            newStringProperty(COL_CONTACT_POSTAL_CODE).optional();

    public final StringProperty contactPhone = (StringProperty)
            newStringProperty(COL_CONTACT_PHONE).optional();

    public final TimestampProperty createdAt = (TimestampProperty)
            newTimestampProperty(COL_CREATED_AT).optional();

    public final StringProperty createdBy = (StringProperty) newStringProperty(COL_CREATED_BY)
            .optional();

    public final TimestampProperty lastModifiedAt = (TimestampProperty) newTimestampProperty(
            COL_LAST_MODIFIED_AT).optional();

    public final StringProperty lastModifiedBy = (StringProperty)
            newStringProperty(COL_LAST_MODIFIED_BY).optional();

    public Account() {
        init();
    }

    /**
     * Field initializers have already created every property before this body runs, so withInfo
     * can set them; init then runs on the filled object.
     */
    public Account(AccountInfo account) {
        withInfo(account);
        init();
    }

    @Override
    protected void init() {
        super.init();
    }

    /**
     * Copies each AccountInfo value onto the matching column and returns this for chaining; a null
     * argument leaves the object unchanged.
     */
    public Account withInfo(AccountInfo account) {
        if (account == null) {
            return this;
        }

        this.accountName.set(account.getName());
        this.displayName.set(account.getDisplayName());
        this.accountAddress.set(account.getAccountAddress());
        this.accountPlace.set(account.getAccountPlace());
        this.accountLocation.set(account.getAccountLocation());
        this.status.set(account.getStatus());
        // AccountType.valueOf needs the exact constant name: an unknown type string throws
        // IllegalArgumentException and a null one throws NullPointerException, stopping the copy
        // with the earlier fields already set.
        this.type.set(AccountType.valueOf(account.getType()));
        this.accountAvatar.set(account.getAccountAvatar());
        this.domains.set(account.getDomains());
        this.contactName.set(account.getContactName());
        this.contactEmail.set(account.getContactEmail());
        this.contactAddress.set(account.getContactAddress());
        this.contactPostalCode.set(account.getContactPostalCode());
        this.contactPhone.set(account.getContactPhone());
        this.createdAt.set(account.getCreatedAt());
        this.createdBy.set(account.getCreatedBy());
        this.lastModifiedAt.set(account.getLastModifiedAt());
        this.lastModifiedBy.set(account.getLastModifiedBy());
        return this;
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    @Override
    public String getDefaultSortOrder() {
        // Plain QueryHelper.list calls use this order, so accounts come back newest first by
        // created_at, and a limit of 1 returns the most recently created one.
        return COL_CREATED_AT + " desc";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
