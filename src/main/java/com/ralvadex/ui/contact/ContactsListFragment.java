/*
 * Inflates the contact list layout and passes two user actions to the host context: a chosen
 * contact, through the base class's processItemClick hook, and taps on the add-email button.
 * onAttach stores the host as the listener, so the host must implement
 * OnContactsInteractionListener or attaching fails.
 */
package com.ralvadex.ui.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvadex.common.R;

public class ContactsListFragment extends BaseContactsListFragment {

    /**
     * Defines the contact selection event interface.
     */
    public interface OnContactsInteractionListener extends BaseOnContactsInteractionListener {

        public void onContactSelected(Uri user, Integer defaultPhone, String phone, String emailAddress);

        public void onAddEmailTapped(String email);
    }

    /**
     * Listener notified about contact selection and "ADD EMAIL" taps; the attached context.
     */
    protected OnContactsInteractionListener mOnContactSelectedListener;

    /**
     * Default no-arg constructor.
     */
    public ContactsListFragment() {
        super(Boolean.FALSE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.contact_list_fragment, container,
                false);
        // The button and emailString are not declared in this class, so they come from the base
        // class; the click sends whatever emailString holds at tap time.
        mbuttonAddEmail = rootView.findViewById(R.id.button_add_email);
        mbuttonAddEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnContactSelectedListener.onAddEmailTapped(emailString);
            }

        });
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Every host context must implement the interface. The rethrown exception names the
            // offending context to make the failure easier to trace.
            mOnContactSelectedListener = (OnContactsInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void processItemClick(Uri user, Integer defaultPhone, String phone, String emailAddress) {
        // Forwards all four values to the host unchanged, including any null phone or email.
        mOnContactSelectedListener.onContactSelected(user, defaultPhone, phone, emailAddress);

    }
}
