/*
 * Builds the text frames sent over the CloakWeb web socket. Each frame is a six-letter type tag
 * followed directly by its payload, with no separator between them. Multi-field payloads join
 * their fields with '#' in the order CloakWebDecoder reads them back. Every builder returns null
 * instead of a frame when TextUtil.isEmpty reports a required field empty, so callers check for
 * null before sending.
 */
package com.ralvadex.cloak.cloakweb.websocket.data;

import com.ralvadex.util.TextUtil;

public class CloakWebEncoder {

    /**
     * Joins payload fields. The decoder splits on every '#', so field values must not contain it.
     */
    public static final String SEPARATOR = "#";
    public static final String SIGNOFF_CWSESSION_REQUEST = "socmsg";
    public static final String CWSESSIONID_MESSAGE = "ncwmsg";
    /**
     * ipFromNewCWSessionMsg splits a new-session payload on this character.
     */
    public static final String CWSESSIONID_SEPARATOR = "@";
    public static final String QR_SCANNED_MESSAGE = "qrsmsg";
    public static final String LICENSES_DATA_MESSAGE = "licmsg";
    public static final String DOCKEY_DATA_MESSAGE = "dkymsg";

    /**
     * The tag is followed by the id with nothing between them, e.g. id "abc" gives "ncwmsgabc".
     */
    public static String newCWSessionMessage(String sourceCWSessionId) {

        if (TextUtil.isEmpty(sourceCWSessionId)) {
            return null;
        }

        return CWSESSIONID_MESSAGE.concat(
                sourceCWSessionId);
    }

    /**
     * licenses is the only field not checked. String concatenation writes a null licenses as the
     * text "null". Example: T, S, a.clk, 7, u, L gives "licmsgT#S#a.clk#7#u#L", which
     * CloakWebDecoder.licensesMessage turns back into the same six values.
     */
    public static String licensesMessage(String targetCWSessionId,
                                         String sourceCWSessionId,
                                         String fileName,
                                         String fileId,
                                         String user,
                                         String licenses) {

        if (TextUtil.isEmpty(targetCWSessionId) ||
                TextUtil.isEmpty(sourceCWSessionId) ||
                TextUtil.isEmpty(fileName) ||
                TextUtil.isEmpty(fileId) ||
                TextUtil.isEmpty(user)) {
            return null;
        }

        String data = targetCWSessionId + SEPARATOR +
                sourceCWSessionId + SEPARATOR +
                fileName + SEPARATOR +
                fileId + SEPARATOR +
                user + SEPARATOR +
                licenses;

        return LICENSES_DATA_MESSAGE.concat(
                data);
    }

    /**
     * Has the same six-field layout as licensesMessage under the dkymsg tag, but here the last
     * field, docCert, is required too.
     */
    public static String docKeyMessage(String targetCWSessionId,
                                         String sourceCWSessionId,
                                         String fileName,
                                         String fileId,
                                         String user,
                                         String docCert) {

        if (TextUtil.isEmpty(targetCWSessionId) ||
                TextUtil.isEmpty(sourceCWSessionId) ||
                TextUtil.isEmpty(fileName) ||
                TextUtil.isEmpty(fileId) ||
                TextUtil.isEmpty(user) ||
                TextUtil.isEmpty(docCert)) {
            return null;
        }

        String data = targetCWSessionId + SEPARATOR +
                sourceCWSessionId + SEPARATOR +
                fileName + SEPARATOR +
                fileId + SEPARATOR +
                user + SEPARATOR +
                docCert;

        return DOCKEY_DATA_MESSAGE.concat(
                data);
    }

    /**
     * Carries three fields: target, source and user. Example: T, S, u gives "qrsmsgT#S#u".
     */
    public static String QRScannedMessage(String targetCWSessionId,
                                          String sourceCWSessionId,
                                          String user) {

        if (TextUtil.isEmpty(targetCWSessionId) ||
                TextUtil.isEmpty(sourceCWSessionId) ||
                TextUtil.isEmpty(user)) {
            return null;
        }

        String data = targetCWSessionId + SEPARATOR +
                sourceCWSessionId + SEPARATOR +
                user;

        return QR_SCANNED_MESSAGE.concat(
                data);
    }

    /**
     * The tag is followed by the id with no separator, e.g. "socmsgabc".
     */
    public static String signOffCWSessionMessage(String CWSessionId) {

        if (TextUtil.isEmpty(CWSessionId)) {
            return null;
        }

        return SIGNOFF_CWSESSION_REQUEST.concat(
                CWSessionId);
    }

}
