/*
 * String keys and tags for contact-type selection and chat screens. The CONTACT_ values,
 * EX_PERSONAL_GROUP_DB_ID, EX_SELECTED_MEMBERS, EX_MESSAGE_ID and TAG_INVALID_SESSION have the
 * same values as the matching constants in CloakConstants, so a value written under either class's
 * constant is read back under the other.
 */
package com.ralvadex.cloak.utils;

public class ChatConstants {

    public final static String CONTACT_SELECT   = "contact_type_select";
    public final static String CONTACT_PERSONAL_GROUPS   = "personal_groups";
    public final static String CONTACT_PERSONAL_USERS    = "personal_users";

    public final static String CONTACT_COMPANY_GROUPS    = "company_groups";
    public final static String CONTACT_COMPANY_USERS     = "company_users";



    public final static String EX_COMPANY_GROUP_ID    = "ex_company_group_id";
    public final static String EX_PERSONAL_GROUP_DB_ID = "ex_personal_group_db_id";

    public final static String EX_ARGUMENT_GROUP_ID = "ex_group_id";

    public final static String EX_SELECTED_MEMBERS = "ex_selected_members";

    /**
     * The same authority literal is hard-coded in ImageCrop and CloakHelper, so changing it means
     * changing those too, along with the provider declaration.
     */
    public final static String FILE_AUTHORITY  = "com.ralvadex.cloak.fileProvider";


    public final static String TAG_INVALID_SESSION = "tag_invalid_session";

    public final static String EX_MESSAGE_ID  ="ex_message_id";


    public final static String EX_GROUP_ID  = "ex_group_id";
    public final static String EX_GROUP_TYPE  = "ex_group_type";

    public final static String EX_GROUP_NAME    = "ex_group_name";
    public final static String EX_GROUP_AVATAR  = "ex_group_avatar";


}
