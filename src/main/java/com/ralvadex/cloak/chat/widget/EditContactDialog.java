/*
 * Dialog fragment for editing a contact name. Its host must implement
 * OnFragmentInteractionListener, which is captured in onAttach and released in onDetach.
 * onCreateDialog builds an EditText filled from the "name" argument and limited to 20 characters.
 */
package com.ralvadex.cloak.chat.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class EditContactDialog extends DialogFragment {

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails fast, with a message naming the host, when the host lacks the
            // listener.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle args = getArguments();
        String name = args.getString("name");

        // Create a custom EditText
        EditText nameInput = new EditText(activity);
        nameInput.setText(name);
        // LengthFilter caps the field at 20 characters, whether typed or pasted.
        nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onEditContact(String name);
    }
}
