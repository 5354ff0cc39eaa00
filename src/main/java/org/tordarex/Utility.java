/*
 * Static helpers for an Android app: building Date values from clock-time strings joined to
 * today's date or a given date, checking the ringer mode, asking for fine-location permission, and
 * converting minutes to milliseconds. The date helpers read year, month and day through separate
 * Calendar instances and build a string for SimpleDateFormat to parse. The permission helper tells
 * the caller whether to go ahead, show a rationale first, or wait for the result tagged with
 * REQUEST_CODE_ACCESS_FINE_LOCATION.
 */
package org.tordarex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

    public final static int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;

    static int getCurrMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    static int getCurrDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    static int getCurrYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Expects time as HH:mm and appends seconds, so "07:30" becomes "<year>.<month>.<day> AD
     * 07:30:00"; a malformed time throws ParseException.
     */
    static Date timeStrToDate(String time) throws ParseException {
        // Calendar.MONTH is zero-based, the parsed format is one-based
        return new SimpleDateFormat("yyyy.MM.dd G HH:mm:ss", Locale.US).parse(
                getCurrYear() + "." + (getCurrMonth() + 1) + "." + getCurrDay() + " AD " + time + ":00");
    }

    /**
     * Takes month zero-based like Calendar.MONTH, so month 0 is written as "1"; no seconds are
     * appended, so time must be exactly HH:mm.
     */
    static Date timeStrToDate(String time, int day, int month, int year) throws ParseException {
        return new SimpleDateFormat("yyyy.MM.dd G HH:mm", Locale.US).parse(
                year + "." + (month + 1) + "." + day + " AD " + time);
    }

    public static boolean isDeviceSilentOrOnVibrate(Context context){
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only silent and vibrate count; normal mode returns false.
        switch( am.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * When permission is already held, no request is made and GRANTED is returned at once.
     */
    public static PermissionRequestResult requestFineLocationPermission(Activity activity){
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                return PermissionRequestResult.SHOW_EXPLANATION;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_FINE_LOCATION);
                // REQUEST_CODE_ACCESS_FINE_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
                return PermissionRequestResult.REQUESTED;
            }
        } else return PermissionRequestResult.GRANTED;
    }

    public enum PermissionRequestResult{
        GRANTED, SHOW_EXPLANATION, REQUESTED
    }

    static long minsToMillis(long mins){
        // For example, 5 minutes gives 5*60*1000 = 300000 ms.
        return mins*60*1000;
    }
}
