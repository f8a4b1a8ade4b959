/*
 * Turns a service or local error status into user-facing text, and joins string lists for display.
 * getMessage compares the status by identity against a fixed set of ServiceError and LocalError
 * constants. On a match it reads the matching string resource from the given Context. It falls
 * back to the status's own message when nothing matches or the resource text is empty. listToSring
 * is independent of getMessage, and neither method keeps state.
 */
package com.ralvadex.ui;

import android.content.Context;
import android.util.Log;

import com.ralvadex.common.R;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;

import java.util.List;

public class StatusMessageHelper {

    /**
     * Each branch compares with ==, so only the exact constant instances match; a distinct object
     * that merely looks equal falls through to the fallback. Only the GET_RECIPIENT_CERT_ERROR
     * branch uses args; every other branch ignores them.
     */
    public static String getMessage(Context ctx, ServiceError status, Object ... args) {
        // This runs before any comparison, so a null status throws NullPointerException here and
        // never reaches the fallback.
        Log.d(LogUtil.getTag(), "Status Message:" + status.getMessage());
        // Stays null when no branch matches, and that null triggers the fallback after the chain.
        String message = null;
        if (status == ServiceError.OK) {
            message = ctx.getString(R.string.OK);
        } else if (status == ServiceError.INVALID_SESSION) {
            message = ctx.getString(R.string.err_invalid_session);
        } else if (status == ServiceError.LOGIN_FAILED) {
            message = ctx.getString(R.string.err_login_failed);
        } else if (status == ServiceError.PERMISSION_DENIED) {
            message = ctx.getString(R.string.err_permission_denied);
        } else if (status == ServiceError.INVALID_APP_ID) {
            message = ctx.getString(R.string.err_invalid_app_id);
        } else if (status == ServiceError.DEVICE_DISABLED) {
            message = ctx.getString(R.string.err_device_disabled);
        } else if (status == ServiceError.USER_DISABLED) {
            message = ctx.getString(R.string.err_user_disabled);
        } else if (status == ServiceError.DEVICE_NOT_REGISTERED) {
            message = ctx.getString(R.string.err_device_not_registered);
        } else if (status == ServiceError.INVALID_USER) {
            message = ctx.getString(R.string.err_invalid_user);
        } else if (status == ServiceError.USER_EXISTS) {
            message = ctx.getString(R.string.err_user_exists);
        } else if (status == LocalError.CLIENT_CONNECT_FAILED) {
            message = ctx.getString(R.string.err_connect_failed);
        } else if (status == LocalError.CLIENT_INVALID_EMAIL) {
            message = ctx.getString(R.string.err_invalid_email);
        } else if (status == LocalError.CLIENT_EMPTY_EMAIL) {
            message = ctx.getString(R.string.err_empty_email);
        } else if (status == LocalError.CLIENT_IO_EXCEPTION) {
            message = ctx.getString(R.string.err_io_exception);
        } else if (status == LocalError.CLIENT_INVALID_INPUT) {
            message = ctx.getString(R.string.err_invalid_input);
        } else if (status == LocalError.CLIENT_ENCRYPTION_ERROR) {
            message = ctx.getString(R.string.err_encryption);
        } else if (status == LocalError.CLIENT_CLOAK_LIMIT_EXCEEDED) {
            message = ctx.getString(R.string.err_cloak_limit_exceeded);
        } else if (status == LocalError.CLIENT_CERTIFICATE_EXPIRED) {
            message = ctx.getString(R.string.err_certificate_expired);
        } else if (status == LocalError.CLIENT_DB_SAVE_ERROR) {
            message = ctx.getString(R.string.err_db_save);
        } else if (status == LocalError.CLIENT_CREATE_ACCOUNT_ERROR) {
            message = ctx.getString(R.string.err_create_account);
        } else if (status == LocalError.CLIENT_DOWNLOAD_FILE_FAILED) {
            message = ctx.getString(R.string.err_download_file);
        } else if (status == ServiceError.INVALID_LICENSE) {
            message = ctx.getString(R.string.err_invalid_license);
        } else if (status == LocalError.CLIENT_LICENSE_NOT_FOUND) {
            message = ctx.getString(R.string.err_license_not_found);
        } else if (status == LocalError.CLIENT_UNCLOAK_ERROR) {
            message = ctx.getString(R.string.err_uncloak);
        } else if (status == LocalError.CLIENT_EXCEPTION) {
            message = ctx.getString(R.string.err_client_exception);
        } else if (status == ServiceError.ACCOUNT_NOT_FOUND) {
            message = ctx.getString(R.string.err_account_not_found);
        } else if (status == LocalError.CLIENT_NO_SESSION) {
            message = ctx.getString(R.string.err_client_no_session);
        } else if (status == LocalError.CLIENT_LOAD_GROUPS_FAILED) {
            message = ctx.getString(R.string.err_load_groups);
        } else if (status == LocalError.CLIENT_LOAD_GROUP_MEMBERS_FAILED) {
            message = ctx.getString(R.string.err_load_group_members);
        } else if (status == LocalError.CLIENT_UPDATE_ALL_GROUPS_ERROR) {
            message = ctx.getString(R.string.err_update_all_groups);
        } else if (status == LocalError.CLIENT_REFRESH_CHAT_ERROR) {
            message = ctx.getString(R.string.err_refresh_chat);
        } else if (status == LocalError.CLIENT_QUERY_SOLICITATIONS_ERROR) {
            message = ctx.getString(R.string.err_query_solicitations);
        } else if (status == LocalError.CLIENT_QUERY_REPLIES_ERROR) {
            message = ctx.getString(R.string.err_query_replies);
        } else if (status == LocalError.CLIENT_REG_CERT_ERROR) {
            message = ctx.getString(R.string.err_reg_cert);
        } else if (status == LocalError.CLIENT_REVOKE_CLOAK_CERT) {
            message = ctx.getString(R.string.err_revoke_cert);
        } else if (status == ServiceError.CERTIFICATE_NOT_FOUND) {
            message = ctx.getString(R.string.err_cert_not_found);
        } else if (status == LocalError.CLIENT_SEND_CHAT_ERROR) {
            message = ctx.getString(R.string.err_send_chat);
        } else if (status == LocalError.CLIENT_DECRYPTION_ERROR) {
            message = ctx.getString(R.string.err_decryption);
        } else if (status == LocalError.CLIENT_CLOAK_FILE_VERSION_TOO_RECENT) {
            message = ctx.getString(R.string.err_cloak_file_version_too_recent);
        } else if (status == LocalError.CLIENT_INVALID_CLOAK_FILE) {
            message = ctx.getString(R.string.err_invalid_cloak_file);
        } else if (status == LocalError.CLIENT_UNCLOAK_SIGNATURE_ERROR) {
            message = ctx.getString(R.string.err_uncloak_signature);
        } else if (status == LocalError.CLIENT_DB_UPDATE_ERROR) {
            message = ctx.getString(R.string.err_db_update);
        } else if (status == LocalError.CLIENT_UDPATE_ACCOUNT_FAILED) {
            message = ctx.getString(R.string.err_update_account);
        } else if (status == LocalError.CLIENT_UPLOAD_FILE_ERROR) {
            message = ctx.getString(R.string.err_upload_file);
        } else if (status == LocalError.CLIENT_QUERY_USERS_ERROR) {
            message = ctx.getString(R.string.err_query_users);
        } else if (status == LocalError.CLIENT_CLK_USER_MANAGED_CERT_ERROR) {
            message = ctx.getString(R.string.err_clk_user_managed_cert);
        } else if (status == LocalError.CLIENT_CLK_CERT_ERROR) {
            message = ctx.getString(R.string.err_clk_cert);
        } else if (status == ServiceError.GET_RECIPIENT_CERT_ERROR) {
            // The varargs are spread into this resource's format placeholders in order, as with
            // String.format.
            message = ctx.getString(R.string.err_get_recipient_cert, args);
        }
        // Covers two cases: a status with no branch, and a resource that resolved to an empty
        // string. In both cases the status's own message is returned.
        if (message == null || message.isEmpty()) {
            message = status.getMessage();
        }
        return message;
    }

    /**
     * Joins the elements with ", " and leaves no trailing separator. For ["a", "b", "c"] the loop
     * runs for i = 0 and 1, appending "a, b, ", and exits with i = 2; the final append then adds
     * "c". The list needs at least one element: when it is empty the loop is skipped, i stays 0
     * and get(0) throws IndexOutOfBoundsException. A null list throws NullPointerException.
     */
    public static String listToSring(List<String> strList){
        StringBuilder sb = new StringBuilder();
        // i is declared outside the loop because the final append reuses its end value as the
        // index of the last element.
        int i;
        for(i=0;i<strList.size()-1;i++){
            sb.append(strList.get(i));
            sb.append(", ");
        }
        // Adds the last element with no separator after it. For a one-element list the loop never
        // runs, and this is the only append.
        sb.append(strList.get(i));
        return sb.toString();
    }

}
