package com.ralvadex.ws.client.utils;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Group utilities.
 *
 */
public class GroupUtil {

    /**
     * This checks nothing unless both type and owner are set. ACCOUNT groups need a valid account
     * name, checked by field name. Any other type needs an email.
     */
    public static void validateGroupParams(Request request, Property<GroupType> groupType, StringProperty groupOwner)
            throws ServiceException {
        if (groupType.exists() && groupOwner.exists()) {
            if (GroupType.ACCOUNT.equals(groupType.get())) {
                // Group owned by an account: owner must be a valid account name.
                AccountUtil.validateAccountName(request, groupOwner.name(), true);
            } else {
                // Group owned by a user: owner must be a valid email.
                if (!TextUtil.isValidEmail(groupOwner.get())) {
                    request.throwError(ServiceError.INVALID_EMAIL);
                }
            }
        }
    }

    /**
     * Check if the list of recipients, plus the current user, matches a group in local db.
     * @param ctx context.
     * @param recips list of recipients to check; the current user is added if missing.
     * @return the matching group in local db, or null if none.
     */
    public static Group checkGroupName(Context ctx, List<String> recips) {
        String email = UserCredential.current(ctx).user.get();
        // This changes the caller's list, so recips must be mutable. The current user is added
        // only once.
        if (!recips.contains(email)) recips.add(email);
        Log.w(LogUtil.getTag(), "In checkGroupName, recipients: " + recips);
        List<Group> existingGroups = Groups.list(ctx);
        if (existingGroups == null) {
            Log.w(LogUtil.getTag(), "In checkGroupName, unable to query groups in local db.");
            return null;
        }

        for (Group group : existingGroups) {
            List<GroupMember> existingMembers = GroupMembers.list(ctx, group.groupId.get());
            List<String> exisingEmails = new ArrayList<String> (existingMembers.size());
            for (GroupMember member: existingMembers) {
                exisingEmails.add(member.email.get());
            }
            // Member order is ignored. The first group in Groups.list order whose members match is
            // returned.
            if (ListUtil.listEqualsIgnoreOrder(exisingEmails, recips)) {
                return group;
            }
        }
        return null;
    }
}
