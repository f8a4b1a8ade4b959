package com.ralvadex.ui.contact;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked recipient: id is the e-mail address the recipient is known by, name the name shown
 * for it. Parcelable, so pickers can return a list of them under "ex_selected_members".
 */
public class IdNamePair implements Parcelable {

    public String id;
    public String name;

    public IdNamePair(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected IdNamePair(Parcel in) {
        // Read in the order writeToParcel writes.
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<IdNamePair> CREATOR = new Creator<IdNamePair>() {
        @Override
        public IdNamePair createFromParcel(Parcel in) {
            return new IdNamePair(in);
        }

        @Override
        public IdNamePair[] newArray(int size) {
            return new IdNamePair[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
