/*
 * First step of creating a personal chat group. It builds a group name if none was given, asks the
 * server to create a PERSONAL group owned by the user, and on success saves a matching local Group
 * row with the creator as ADMIN. The server id and the local row id are kept in fields so
 * onPostExecute can chain a CreateGroupMemberTask with the same members and optional file Uri. A
 * failure shows an error toast and stops the chain.
 */
package com.ralvadex.cloak.contact;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.enumeration.UserGroupRole;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.group.CreateGroupRequest;
import com.ralvadex.ws.client.model.group.CreateGroupResponse;

import java.util.Map;

public class CreatePersonalGroupTask extends AsyncTask<String, Void, Long> {
	Activity act;
	String userEmail;

	/**
	 * Keyed by member email. Only the keys are used here, and the whole map is passed on to the
	 * member task.
	 */
	Map<String, String> members;
	String groupName;
	String groupAvatar;
	String groupId;
	Long localGroupId;
	Uri fileUri;

	public CreatePersonalGroupTask(Activity act, String userEmail,
			Map<String, String> members, String groupName, String groupAvatar) {
		this.act = act;
		this.userEmail = userEmail;
		this.members = members;
		this.groupName = groupName;
		this.groupAvatar = groupAvatar;
	}

	public CreatePersonalGroupTask(Activity act, String userEmail,
			Map<String, String> members, String groupName, String groupAvatar, Uri fileUri) {
		this.act = act;
		this.userEmail = userEmail;
		this.members = members;
		this.groupName = groupName;
		this.groupAvatar = groupAvatar;
		this.fileUri = fileUri;
	}

	@Override
	protected Long doInBackground(String... params) {
		CreateGroupRequest req = new CreateGroupRequest(act);
		req.groupType.set(GroupType.PERSONAL);

		if (TextUtil.isEmpty(groupName)) {
			// Example: user me@x with the single member bob@y and no name gives "me@x:bob@y". With
			// two or more members the name falls back to the user's email alone.
			if (members.size() == 1) {
				// auto compute 1 to 1 personal grp name with both emails
				Map.Entry<String, String> entry =
						members.entrySet().iterator().next();
				String memAccount = entry.getKey();
				groupName = userEmail + ":" + memAccount;
				Log.d(LogUtil.getTag(), "Personal 1 to 1 group name; " + groupName);
			} else {
				//ToDo: Group name provided by user
				groupName = userEmail;
			}
		}

		req.groupName.set(groupName);
		req.groupOwner.set(userEmail);
		// The avatar is sent and stored only when it is non-empty, so a null or empty value leaves
		// the field unset on both sides.
		if ((groupAvatar != null) && !groupAvatar.isEmpty()) {
			req.avatar.set(groupAvatar);
		}

		CreateGroupResponse resp = new CreateGroupResponse();
		ApiManager.getInstance(act).getClient().getResponse(req, resp);

		if (resp.isOk()) {
			Log.i(LogUtil.getTag(), "Successfully create group");
			groupId = resp.groupId.get();

			Group grp = new Group();
			grp.groupType.set(GroupType.PERSONAL);
			grp.groupId.set(groupId);
			grp.role.set(UserGroupRole.ADMIN);

			grp.name.set(groupName); //Chat Group name, provided or auto computed
			grp.displayName.set(groupName); //To be used as chat screen title upon opening chat.
			grp.owner.set(userEmail);
			grp.createdBy.set(userEmail);
			grp.createdAt.set(System.currentTimeMillis());
			grp.lastModifiedBy.set(userEmail);
			grp.lastModifiedAt.set(System.currentTimeMillis());
			if ((groupAvatar != null) && !groupAvatar.isEmpty()) {
				grp.avatar.set(groupAvatar);
			}

			Groups.save(act, grp);

			// Read after Groups.save, so it holds whatever id the saved row carries. It becomes
			// the id ChatActivity is opened with.
			localGroupId = grp.id.get();
			Log.i(LogUtil.getTag(), "localGroupId: " + localGroupId);

			return 0L;
		}
		return -1L;
	}

	@Override
	protected void onPostExecute(Long result) {
		Log.d(LogUtil.getTag(), "Post exec result: " + result);

		if (result == -1) {
			Dialogs.showToast(act, R.string.err_create_group);
			return;
		}
		new CreateGroupMemberTask(act, groupId, localGroupId, members, fileUri)
				.execute();

		return;
	}
}
