/*
 * Parses text frames received over the CloakWeb web socket, as the reverse of CloakWebEncoder.
 * licensesMessage checks the licmsg tag, cuts it off and splits the rest on '#' into exactly six
 * fields; ipFromNewCWSessionMsg returns the part after '@' in a new-session frame.
 */
package com.ralvadex.cloak.cloakweb.websocket.data;

import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CloakWebDecoder {

    public static LicensesTransferMessage licensesMessage(String licensesMessage) {

        if (TextUtil.isEmpty(licensesMessage)) {
            return null;
        }

        if (!licensesMessage.startsWith(CloakWebEncoder.LICENSES_DATA_MESSAGE)) {
            Log.d(LogUtil.getTag(), "Invalid message type");
            return null;
        }

        licensesMessage = licensesMessage.substring(CloakWebEncoder.LICENSES_DATA_MESSAGE.length());

        List<String> vals = parseDataString(licensesMessage);

        // The fields are positional, in encoder order. Example: "licmsgT#S#a.clk#7#u#L" leaves six
        // tokens, which become target, source, file name, file id, user and licenses in that
        // order.
        if (vals.size() !=
                (1 /* target CWSession id*/ +
                 1 /* source CWSession id*/ +
                 1 /* file name */ +
                 1 /* file id */ +
                 1 /* user */ +
                 1 /* licenses */)) {
            Log.d(LogUtil.getTag(), "Invalid licenses message");
            return null;
        }

        return new LicensesTransferMessage(
                vals.get(0), vals.get(1),
                vals.get(2), vals.get(3),
                vals.get(4), vals.get(5));
    }

    /**
     * StringTokenizer counts each '#' as a delimiter and returns no empty tokens, so an empty
     * field disappears and lowers the count.
     */
    private static List<String> parseDataString(String data) {

        List<String> attrs = new ArrayList<>();

        StringTokenizer tokenizer = new StringTokenizer(data, CloakWebEncoder.SEPARATOR);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (!"".equals(token)) attrs.add(token);
        }

        return attrs;
    }

    /**
     * Assumes msg begins with the ncwmsg tag, whose length is cut off without checking.
     * "ncwmsgabc@host" splits into "abc" and "host" and returns "host"; with no '@', or nothing
     * after it, split yields one part and the result is null.
     */
    public static String ipFromNewCWSessionMsg(String msg) {
        String ip = null;
        String[] split = msg.substring(CloakWebEncoder.CWSESSIONID_MESSAGE.length())
                .split(CloakWebEncoder.CWSESSIONID_SEPARATOR);
        if (split.length == 2) {
            ip = split[1];
        }
        return ip;
    }

}
