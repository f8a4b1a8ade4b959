/*
 * Second step of personal-group creation: registers the chosen members and the signed-in creator
 * with the server group, then mirrors them into local GroupMember rows. doInBackground returns 0
 * on success and -1 when no credential exists or the server rejects the request. No local rows are
 * written in either failure case. onPostExecute shows an error toast on -1. Otherwise it opens
 * ChatActivity for the local group id, or, when a file Uri was given, sends a chat notification
 * about it to the group instead of opening chat.
 */
package com.ralvadex.cloak.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.widget.ChatActivity;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.enumeration.UserGroupRole;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.group.member.AddGroupMembersRequest;
import com.ralvadex.ws.client.model.group.member.AddGroupMembersResponse;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

import java.util.HashMap;
import java.util.Map;

public class CreateGroupMemberTask extends AsyncTask<String, Void, Long> {
	Activity act;
	String groupId;
	Long localGroupId;
	/**
	 * Maps each chosen member's email to a display name. Only the keys go to the server, and the
	 * values become the local member names.
	 */
	Map<String, String> members;
	Uri fileUri = null;

	public CreateGroupMemberTask(Activity act, String groupId,
			Long localGroupId, Map<String, String> members) {
		this.act = act;
		this.groupId = groupId;
		this.localGroupId = localGroupId;
		this.members = members;
	}

	public CreateGroupMemberTask(Activity act, String groupId,
			Long localGroupId, Map<String, String> members, Uri fileUri) {
		this.act = act;
		this.groupId = groupId;
		this.localGroupId = localGroupId;
		this.members = members;
		this.fileUri = fileUri;
	}

	@Override
	protected Long doInBackground(String... params) {
		AddGroupMembersRequest req = new AddGroupMembersRequest(act);
		req.groupId.set(groupId);

		// Members go in first as MEMBER, so the creator's ADMIN entry added later overwrites a
		// duplicate key. Example: members {a@x, me@x} with creator me@x yield {a@x=MEMBER,
		// me@x=ADMIN}.
		Map<String, String> memberMap = new HashMap<String, String>();
		for (String memberEmail : members.keySet()) {
			memberMap.put(memberEmail, UserGroupRole.MEMBER.toString());
		}

		UserCredential credential = ApiManager.getInstance(act).getCredential();
		if (credential == null) {
			//ToDo: take care of null
			return -1L;
		}

		String userEmail = credential.user.get();
		UserProfileInfo profile = SettingsManager.getUserProfile(act);
		// A missing profile leaves the name null, and the creator's local row is then saved
		// without a name.
		String userName = profile == null ? null : profile.name.get();

		memberMap.put(userEmail, UserGroupRole.ADMIN.toString());
		req.members.set(memberMap);

		AddGroupMembersResponse resp = new AddGroupMembersResponse();
		ApiManager.getInstance(act).getClient().getResponse(req, resp);

		if (resp.isOk()) {
			Log.i(LogUtil.getTag(), "Successfully create group members");

			// Local rows are written only after the server accepts the request. The creator's
			// own row is written once, after the loop, even if their email was chosen too.
			for (String memberEmail : members.keySet()) {
				if (memberEmail.equals(userEmail)) {
					continue;
				}
				String memberName = members.get(memberEmail);

				GroupMember mem = new GroupMember();
				mem.groupId.set(groupId);
				mem.email.set(memberEmail);
				mem.name.set(memberName);
				mem.role.set(UserGroupRole.MEMBER.toString());

				mem.lastModifiedBy.set(userEmail);
				mem.lastModifiedAt.set(System.currentTimeMillis());
				GroupMembers.save(act, mem);
			}

			// The creator's own row gets a name only when the profile holds a non-empty one.
			GroupMember mem = new GroupMember();
			mem.groupId.set(groupId);
			mem.email.set(userEmail);
			if (userName != null && !userName.isEmpty()) {
				mem.name.set(userName);
			}
			mem.role.set(UserGroupRole.ADMIN.toString());

			mem.lastModifiedBy.set(userEmail);
			mem.lastModifiedAt.set(System.currentTimeMillis());
			GroupMembers.save(act, mem);

			return 0L;
		}
		return -1L;
	}

	@Override
	protected void onPostExecute(Long result) {
		Log.d(LogUtil.getTag(), "In CreateGroupMemberTask onPostExecute");

		// result unboxes from Long here, and any value other than -1 counts as success.
		if (result == -1) {
			Dialogs.showToast(act, R.string.err_create_group_members);
			return;
		}

		if (fileUri == null) {
			Log.i(LogUtil.getTag(), "Before starting chat, groupId: " + localGroupId);
			// jump into chat
			Intent intent = new Intent(act, ChatActivity.class);
			// This is the local row id passed in from CreatePersonalGroupTask, not the server
			// group id.
			intent.putExtra("ex_personal_group_db_id", localGroupId);
			act.startActivity(intent);
		} else {
			// Reads the credential again on the UI thread to name the sender of the notification.
			UserCredential cred = ApiManager.getInstance(act).getCredential();
			final String senderEmail = cred.user.get();

			// Send chat notification message to other group members
			Log.d(LogUtil.getTag(), "In CreateGroupMemberTask bf sendChatNotiMsg");
			ChatOperations.sendChatNotiMsg(act, senderEmail, GroupType.PERSONAL, groupId, fileUri);
		}

		return;
	}
}
