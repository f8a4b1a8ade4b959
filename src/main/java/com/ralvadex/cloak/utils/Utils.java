/*
 * Stateless static helpers that work alone rather than as a pipeline. They test which document
 * provider a content URI comes from, test how old a timestamp is against the current clock, and
 * shift the local time to GMT. They also read a stream into a UTF-8 string, build an SQL IN
 * clause, and share or delete files. The only shared value is the ONE_DAY constant used by the age
 * checks.
 */
package com.ralvadex.cloak.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ralvadex.cloak.R;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class Utils {

    /**
     * 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * The constant is on the left of equals, so a URI with no authority gives false, but the URI
     * itself must be non-null.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * True only when strictly more than 86400000 ms have passed, so a timestamp exactly one day
     * old still counts as within the day.
     */
    public static boolean moreThanADayOld(long epochMillis){
        return !withinTimespan(epochMillis, ONE_DAY);
    }

    public static boolean moreThanADayOld(Date removeAt){
        return !withinTimespan(removeAt, ONE_DAY);
    }

    public static boolean withinTimespan(Date past_date, long timespan){
        Objects.requireNonNull(past_date,"Date provided is NULL!");
        return withinTimespan(past_date.getTime(),timespan);
    }

    // eg, 1000*60*60*24 for within a day
    public static boolean withinTimespan(long past_value, long timespan){
        // A timestamp in the future gives a negative difference and so counts as within any
        // non-negative timespan. Example: past_value = now − 5000 with a timespan of 1000 gives
        // 5000 > 1000, so false.
        long msSinceRemoved = System.currentTimeMillis() - past_value;
        return msSinceRemoved <= timespan;
    }

    //---------------------- DATETIME ----------

    public static Date getGMTTime() {
        Calendar calendarInstance = Calendar.getInstance();

        System.out.println("current: " + calendarInstance.getTime());
        // Get current TimeZone using getTimeZone method of Calendar class
        TimeZone timeZone = calendarInstance.getTimeZone();

        // The raw offset leaves out daylight saving, so the DST amount is added when the current
        // moment is in daylight time.
        int offset = timeZone.getRawOffset();
        if(timeZone.inDaylightTime(new Date())){
            offset = offset + timeZone.getDSTSavings();
        }
        // Example: +5:30 is 19800000 ms, 330 minutes, split into 5 h and 30 min; -3:30 splits into
        // -3 and -30, so the subtraction still works.
        int offsetInMinutes = offset / 1000 / 60;

        int offsetHrs = offsetInMinutes / 60;
        int offsetMins = offsetInMinutes % 60;

        System.out.println("offset: " + offsetHrs);
        System.out.println("offset: " + offsetMins);

        // Subtracting the local offset moves the instant so that, read in the local zone, the Date
        // shows the current GMT wall-clock time. The real moment is not GMT.
        calendarInstance.add(Calendar.HOUR_OF_DAY, -(offsetHrs));
        calendarInstance.add(Calendar.MINUTE, -(offsetMins));

        return calendarInstance.getTime();
    }


    //------------- Streams

    public static String readStreamToString(InputStream is){
        // Starts as "" so that on any IOException the method returns an empty string and drops
        // whatever bytes were already read. The stream is not closed here, so the caller must
        // close it.
        String str = "";
        try {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(1024);
            is = new BufferedInputStream(is);
            byte[] buf = new byte[101200];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                arrayOutputStream.write(buf, 0, bytesRead);
            }
            // Decoding waits until every byte is collected, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            str = new String(arrayOutputStream.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Example: where "id" with items ["a", "b'c"] gives "id IN ('a','b''c')". An empty iterable
     * gives null instead of an empty "IN ()".
     */
    public static String constructInString(String where, Iterable<String> items)
    {
        int length = 0;

        StringBuilder sb = new StringBuilder();
        for( String  item : items)
        {
            length++;
            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append('\'');
            // Escape single quotes so values cannot break out of the SQL literal
            sb.append(item == null ? null : item.replace("'", "''"));
            sb.append('\'');
        }
        // The prefix is added after the loop so the comma check above only sees item text.
        sb.insert(0, where+" IN (").append(")");

        if(length == 0)
            return null;
        return sb.toString();
    }

    /**
     * Every exception is swallowed, including the NullPointerException a null closeable causes, so
     * a null argument does nothing.
     */
    public static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch ( Exception e ) {
            // ignored
        }
    }

    public static void shareFile(File f, ArrayList<String> emailList, Activity a) {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("*/*");

        Log.d(LogUtil.getTag(), "In shareFile, f " + f);

        // FileProvider throws IllegalArgumentException if the file is not under a path set up for
        // this authority.
        Uri provider = FileProvider.getUriForFile(a, "com.ralvadex.cloak.fileProvider", f);
        emailIntent.putExtra(Intent.EXTRA_STREAM, provider);
        if (emailList != null) {
            // The array matches the list size, so toArray fills and returns this same array.
            String list[] = new String[emailList.size()];
            emailIntent.putExtra(Intent.EXTRA_EMAIL, (String[]) emailList.toArray(list));
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.share_subject));
        // The share_body string gets the HTML link as its format argument, and the result is
        // turned into styled text for the mail body.
        emailIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(a.getString(R.string.share_body, "<a href='https://downloads.example/app.html#download'>https://downloads.example/app.html#download</a></br></br>")));
        try {
            a.startActivity(Intent.createChooser(
                    emailIntent,
                    a.getResources().getText(R.string.share)));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app can handle the chooser.
            Dialogs.showToast(a, R.string.no_suitable_application);
        }
    }

    public static Spanned fromHtml(final String html) {
        // From API 24 on the flags overload is used, where 0 means the legacy parsing mode; older
        // versions only have the one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, 0) : Html.fromHtml(html);
    }

    public static void deleteFile(String mFilePath) {
        Log.d(LogUtil.getTag(), "Deleting original file path " + mFilePath);
        File f = new File(mFilePath);
        // File.delete also returns false when the file does not exist, so a missing file only logs
        // a warning and is not an error.
        if (!f.delete()) {
            Log.w(LogUtil.getTag(), "Failed to delete " + mFilePath);
        }
    }

}
