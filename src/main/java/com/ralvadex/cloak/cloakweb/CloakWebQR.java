/*
 * Parses a scanned QR string into a typed record and carries it between activities as a
 * Parcelable. The first character selects cloak ("C") or uncloak ("U"). The rest is split on "#"
 * into four parts: session and IP joined by "@", file name, key type and key. The parcel
 * constructor and writeToParcel use the same six-field order, and both must change together.
 */
package com.ralvadex.cloak.cloakweb;

import android.os.Parcel;
import android.os.Parcelable;

public class CloakWebQR implements Parcelable {
    private String type;
    private String cwSessionId;
    private String cwIP;
    private String fileName;
    private String keyType;
    private String key;

    public final String SEPARATOR = "#";
    public final String IP_SEPARATOR = "@";
    public final String CLOAK = "C";
    public final String UNCLOAK = "U";

    public CloakWebQR(String cloakWebQRStr) {
        if (cloakWebQRStr.startsWith(CLOAK)) {
            type = CLOAK;
        } else if (cloakWebQRStr.startsWith(UNCLOAK)) {
            type = UNCLOAK;
        } else {
            // Any other prefix returns with every field null, so isCloak and isUncloak are both
            // false.
            return;
        }

        String qr = cloakWebQRStr.substring(1);
        String[] values = qr.split(SEPARATOR);
        // With any count other than four, type stays set but every other field stays null.
        if (values.length == 4) {
            String[] sessionId_IP = values[0].split(IP_SEPARATOR);
            // If the first part does not split into exactly two pieces on "@", session and IP stay
            // null while the other three fields are still filled.
            if (sessionId_IP.length == 2) {
                cwSessionId = sessionId_IP[0];
                cwIP = sessionId_IP[1];
            }
            fileName = values[1];
            keyType = values[2];
            key = values[3];
        }
    }

    public String getCwSessionId() {
        return cwSessionId;
    }

    public void setCwSessionId(String cwSessionId) {
        this.cwSessionId = cwSessionId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCwIP() {
        return cwIP;
    }

    public void setCwIP(String cwIP) {
        this.cwIP = cwIP;
    }

    public boolean isCloak() {
        return (CLOAK.equals(type));
    }

    public boolean isUncloak() {
        return (UNCLOAK.equals(type));
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them.
     */
    public CloakWebQR(Parcel in)
    {
        type = in.readString();
        cwSessionId  = in.readString();
        cwIP = in.readString();
        fileName = in.readString();
        keyType = in.readString();
        key = in.readString();
    }

    /**
     * The platform uses this to rebuild instances, for example from the result intent extra.
     */
    public static final Parcelable.Creator<CloakWebQR> CREATOR = new Parcelable.Creator<CloakWebQR>()
    {

        @Override
        public CloakWebQR createFromParcel(Parcel source) {
            return new CloakWebQR(source);
        }

        @Override
        public CloakWebQR[] newArray(int size) {
            return new CloakWebQR[size];
        }
    };

    public static Parcelable.Creator<CloakWebQR> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(cwSessionId);
        dest.writeString(cwIP);
        dest.writeString(fileName);
        dest.writeString(keyType);
        dest.writeString(key);
    }
}
