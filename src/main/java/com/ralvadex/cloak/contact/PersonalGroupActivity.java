/*
 * Member picker for a new personal group that receives callbacks from a checkable contacts list.
 * When Done is tapped, the selected contacts go back to the calling screen as a list with
 * RESULT_OK. An empty selection shows a toast and keeps the screen open.
 */
package com.ralvadex.cloak.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.ui.contact.CheckableContactsListFragment;
import com.ralvadex.ui.contact.IdNamePair;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class PersonalGroupActivity extends CloakActivity implements
		CheckableContactsListFragment.OnCheckableContactsInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LogUtil.getTag(), "Create PersonalGroupActivity");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personal_groups);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onSelectionCleared() {
	}

	@Override
	public void onDoneTapped(Map<Integer, IdNamePair> selectedContacts) {
		if (selectedContacts.size() > 0) {
			Log.d(LogUtil.getTag(), "Selected Contacts Size: " + selectedContacts.size());

			// Only the IdNamePair values are kept. The integer keys are dropped, and the list
			// order follows the map's iteration order.
			Iterator it = selectedContacts.entrySet().iterator();
			ArrayList<IdNamePair> selectedMembers = new ArrayList<IdNamePair>();

			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				IdNamePair selectedMember = (IdNamePair)pairs.getValue();
				Log.d(LogUtil.getTag(), "Selected Contacts Email: " + selectedMember.id);
				//Add to new object
				selectedMembers.add(selectedMember);
			}

			//Send data back to the calling activity
			Intent intent = new Intent();
			Bundle b = new Bundle();
			// Stored as parcelables under "ex_selected_members" for the calling screen to read.
			b.putParcelableArrayList("ex_selected_members", selectedMembers);
			intent.putExtras(b);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Dialogs.showToast(this, R.string.at_least_one_recipient);
		}
	}
}
