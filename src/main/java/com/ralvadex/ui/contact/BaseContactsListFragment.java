package com.ralvadex.ui.contact;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ralvadex.common.R;
import com.ralvadex.util.TextUtil;

/**
 * Lists the phone's contacts that have an e-mail address, one row per address, sorted by name.
 * The search field in the options menu filters the list by name or address, and what is typed
 * there is kept in emailString. A tap on a row is handed to processItemClick. Reading the
 * contacts needs READ_CONTACTS, which the hosting screens ask for before showing this list.
 * <p>
 * Subclasses inflate their own view; it must hold a ListView with the id android.R.id.list, and
 * may hold a TextView with the id android.R.id.empty.
 */
public abstract class BaseContactsListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int CONTACTS_LOADER = 0;
    private static final String ARG_SEARCH = "search";

    /**
     * Columns read by the adapter and by onListItemClick, in this order.
     */
    private static final String[] PROJECTION = {
            Email._ID,
            Email.CONTACT_ID,
            Email.LOOKUP_KEY,
            Email.DISPLAY_NAME_PRIMARY,
            Email.ADDRESS
    };
    private static final int COL_ID = 0;
    private static final int COL_CONTACT_ID = 1;
    private static final int COL_LOOKUP_KEY = 2;
    private static final int COL_NAME = 3;
    private static final int COL_ADDRESS = 4;

    /**
     * Set by subclasses that show an "ADD EMAIL" button; may stay null.
     */
    protected Button mbuttonAddEmail;

    /**
     * What was last typed in the search field, trimmed. Null until something is typed.
     */
    protected String emailString;

    /**
     * Checkable lists show a check mark on each row, taken from isChecked.
     */
    private final boolean mCheckable;

    private CursorAdapter mAdapter;

    /**
     * @param checkable TRUE for a list whose rows can be checked
     */
    public BaseContactsListFragment(Boolean checkable) {
        mCheckable = Boolean.TRUE.equals(checkable);
    }

    /**
     * Called when a row is tapped.
     *
     * @param contactUri lookup URI of the contact
     * @param key        id of the tapped e-mail row, the same for every search
     * @param name       contact's display name, may be null
     * @param email      the row's e-mail address
     */
    public abstract void processItemClick(Uri contactUri, Integer key, String name, String email);

    /**
     * Whether the row with this key shows as checked. Only asked by checkable lists.
     */
    protected boolean isChecked(int key) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ContactsAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mAdapter);
        if (hasContactsPermission()) {
            LoaderManager.getInstance(this).initLoader(CONTACTS_LOADER, null, this);
        } else {
            // Without the permission the query would throw, so the list stays empty.
            View empty = view.findViewById(android.R.id.empty);
            if (empty instanceof TextView) {
                ((TextView) empty).setText(R.string.contacts_permission_needed);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchView searchView = new SearchView(getActivity());
        searchView.setQueryHint(getString(R.string.search_contacts_hint));
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                emailString = newText == null ? null : newText.trim();
                if (hasContactsPermission()) {
                    Bundle args = new Bundle();
                    args.putString(ARG_SEARCH, emailString);
                    // Each change replaces the running query with the new filter.
                    LoaderManager.getInstance(BaseContactsListFragment.this)
                            .restartLoader(CONTACTS_LOADER, args, BaseContactsListFragment.this);
                }
                return true;
            }
        });
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.search_contacts_hint);
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor c = mAdapter.getCursor();
        if (c == null || !c.moveToPosition(position)) {
            return;
        }
        Uri contactUri = ContactsContract.Contacts.getLookupUri(c.getLong(COL_CONTACT_ID),
                c.getString(COL_LOOKUP_KEY));
        processItemClick(contactUri, (int) c.getLong(COL_ID), c.getString(COL_NAME),
                c.getString(COL_ADDRESS));
    }

    /**
     * A search adds the typed text to the filter URI, which matches names and addresses.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String search = args == null ? null : args.getString(ARG_SEARCH);
        Uri uri = TextUtil.isEmpty(search) ? Email.CONTENT_URI
                : Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(search));
        return new CursorLoader(getActivity(), uri, PROJECTION, null, null, Email.SORT_KEY_PRIMARY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so the old one is swapped out, not closed.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Plain lists show name and address on two lines; checkable lists show both in one checkable
     * row.
     */
    private class ContactsAdapter extends CursorAdapter {

        ContactsAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            int layout = mCheckable ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_2;
            return LayoutInflater.from(context).inflate(layout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String name = cursor.getString(COL_NAME);
            String address = cursor.getString(COL_ADDRESS);
            if (TextUtil.isEmpty(name)) {
                name = address;
            }
            TextView text1 = view.findViewById(android.R.id.text1);
            if (mCheckable) {
                text1.setText(name + "\n" + address);
                ((Checkable) text1).setChecked(isChecked((int) cursor.getLong(COL_ID)));
            } else {
                text1.setText(name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(address);
            }
        }
    }
}
