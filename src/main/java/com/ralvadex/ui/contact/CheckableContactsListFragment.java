package com.ralvadex.ui.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvadex.common.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contact list on which several contacts can be checked. "Done" hands the checked contacts to the
 * hosting context, which must implement OnCheckableContactsInteractionListener; "Clear" unchecks
 * them all. Each checked contact is kept as an IdNamePair of its e-mail address and name, keyed by
 * the e-mail row's id, so a check survives a change of the search text.
 */
public class CheckableContactsListFragment extends BaseContactsListFragment implements Selector {

    /**
     * Defines the events of the checkable contact list.
     */
    public interface OnCheckableContactsInteractionListener extends BaseOnContactsInteractionListener {

        /**
         * Called when "Done" is tapped, with the checked contacts in the order they were checked.
         */
        public void onDoneTapped(Map<Integer, IdNamePair> selectedContacts);
    }

    private static final String STATE_KEYS = "selected_keys";
    private static final String STATE_PAIRS = "selected_pairs";

    protected OnCheckableContactsInteractionListener mListener;

    private final Map<Integer, IdNamePair> mSelected = new LinkedHashMap<>();

    public CheckableContactsListFragment() {
        super(Boolean.TRUE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnCheckableContactsInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCheckableContactsInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<Integer> keys = savedInstanceState.getIntegerArrayList(STATE_KEYS);
            ArrayList<IdNamePair> pairs = savedInstanceState.getParcelableArrayList(STATE_PAIRS);
            if (keys != null && pairs != null && keys.size() == pairs.size()) {
                for (int i = 0; i < keys.size(); i++) {
                    mSelected.put(keys.get(i), pairs.get(i));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.checkable_contacts_list, container, false);
        rootView.findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDoneTapped(getSelected());
            }
        });
        rootView.findViewById(R.id.bt_clear_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelected.clear();
                getListView().invalidateViews();
                mListener.onSelectionCleared();
            }
        });
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(STATE_KEYS, new ArrayList<>(mSelected.keySet()));
        outState.putParcelableArrayList(STATE_PAIRS, new ArrayList<>(mSelected.values()));
    }

    /**
     * A tap checks an unchecked contact and unchecks a checked one.
     */
    @Override
    public void processItemClick(Uri contactUri, Integer key, String name, String email) {
        if (mSelected.containsKey(key)) {
            mSelected.remove(key);
        } else {
            mSelected.put(key, new IdNamePair(email, name));
        }
        // Rebinds the visible rows, which read their check mark from isChecked.
        getListView().invalidateViews();
    }

    @Override
    protected boolean isChecked(int key) {
        return mSelected.containsKey(key);
    }

    /**
     * Returns a copy, so later taps do not change a map already handed out.
     */
    @Override
    public Map<Integer, IdNamePair> getSelected() {
        return new LinkedHashMap<>(mSelected);
    }
}
