/*
 * Looks up an already stored one-to-one personal group between two emails, and can open
 * MainActivity on a group it found.
 */
package com.ralvadex.cloak.contact;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.List;

public class LocalDBUtil {
	private Context ctx;

	public LocalDBUtil(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Searches the personal groups listed for the recipient first, then those listed for the user.
	 * A group matches when it has exactly two local members and one of them has the other person's
	 * email. The first match wins, and null means no such group exists locally.
	 */
	public Group checkLocalDBForPersonalGroups(
			String recipientEmail, String userEmail) {
		Log.d(LogUtil.getTag(), "checking personal groups, recipient email: " + recipientEmail + " userEmail: " + userEmail);
		List<Group> recipientGroups = null;
		List<Group> nonRecipientGroups = null;

		recipientGroups =
				Groups.list(ctx, GroupType.PERSONAL, recipientEmail);
		nonRecipientGroups =
				Groups.list(ctx, GroupType.PERSONAL, userEmail);

		if (recipientGroups != null) {

			for (Group grp : recipientGroups) {
				// Check for 1 to 1 group
				List<GroupMember> members =
						GroupMembers.list(ctx, grp.groupId.get());
				if (members.size() == 2) {
					for (GroupMember mem : members) {
						String currMemEmail = mem.email.get();
						// Null or empty member emails are skipped rather than compared.
						if (!TextUtil.isEmpty(currMemEmail)) {
							if (currMemEmail.equals(userEmail)) {
								return grp;
							}
						}
					}
				}
			}
		}
		if (nonRecipientGroups != null) {
			for (Group grp : nonRecipientGroups) {
				// Check for 1 to 1 group
				List<GroupMember> members =
						GroupMembers.list(ctx, grp.groupId.get());
				if (members.size() == 2) {
					for (GroupMember mem : members) {
						String currMemEmail = mem.email.get();
						if (!TextUtil.isEmpty(currMemEmail)) {
							if (currMemEmail.equals(recipientEmail)) {
								return grp;
							}
						}
					}
				}
			}
			return null;
		}
		return null;
	}

	public void startUserCloak(Group grp) {
		Intent intent = new Intent(ctx, MainActivity.class);
		// Passes the local row id, not the server group id, under the same extra key that
		// CreateGroupMemberTask uses for ChatActivity.
		intent.putExtra("ex_personal_group_db_id", grp.id.get());
		ctx.startActivity(intent);
	}

}
