/*
 * Fetches a month of daily prayer times from a REST calendar endpoint, stores them through
 * DbAdapter, and reads single times back as Date objects. The constructor records the current time
 * in mCal and calls retrievePrayerTimes for that month, which does nothing unless forced or
 * retrievalRequired reports the stored data as stale. A retrieval calls forgetOldPrayerTimes,
 * builds the URL from ConfigParams, performs a GET, parses the body as JSON and inserts one row
 * per day. The getters look up a column key for the day held in mCal, and getTomorrowsFajrTime
 * forces a fetch of the next month when mCal falls on the last day of a month.
 */
package org.tordarex;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class retrieves the prayer time through the REST API. The prayer time
 * string is received in JSON format.
 *
 * The JSON data should be of the following schema:
 * {
 * "code":200,
 * "status":"OK",
 * "data":[
 *  ...
 *  {
 *   "timings":{
 *     "Fajr":"05:49 +03:00",
 *     "Sunrise":"05:36 +03:00",
 *     "Dhuhr":"12:53 +03:00",
 *     "Asr":"18:40 +03:00",
 *     "Maghrib":"19:01 +03:00",
 *     "Sunset":"18:01 +03:00",
 *     "Isha":"20:00 +03:00",
 *     "Imsak":"05:39 +03:00",
 *     "Midnight":"00:26 +03:00"
 *   }
 *  },
 *  ...
 * }
 * }
 *
 * We are only interested in the `timings` and `date` parts.
 *
 * Example URL used to retrieve prayer times from the REST API:
 * http://aladhan.com/prayer-times-api#GetPrayTimes
 */

public class AzanTimeRetriever implements Serializable {

    private final static String TAG = "AzanTimeRetriever";

    private static final long serialVersionUID = 2L;

    /* Key names of the prayer times */
    public static final String
            JSON_KEY_FAJR = "Fajr",
            JSON_KEY_DHUHR = "Dhuhr",
            JSON_KEY_ASR = "Asr",
            JSON_KEY_MAGHRIB = "Maghrib",
            JSON_KEY_ISHA = "Isha",
            JSON_KEY_SUNRISE = "Sunrise",
            JSON_KEY_SUNSET = "Sunset",
            JSON_KEY_IMSAAK = "Imsaak";

    /**
     * Used only to open a new DbAdapter; each method opens its own adapter and closes it in a
     * finally block.
     */
    private Context mCtx;
    /**
     * Supplies latitude, longitude and calculation method to constructURL, so it must be non-null
     * before any retrieval runs.
     */
    ConfigParams mCParams = null;
    /**
     * Snapshot taken at construction; every "today" getter and the tomorrow logic read it, so an
     * instance kept past midnight still answers for the construction day.
     */
    Calendar mCal;

    /**
     * Wraps every failure in this class as a message-only checked exception.
     */
    public class RetrieveError extends Exception {

        private static final long serialVersionUID = 1L;

        public RetrieveError(String desc) {
            super(desc);
        }
    }

    /*
     * Constructor (initialize member variables)
     *
     * @param CParams  {@link ConfigParams}     ConfigParams instance
     * @param force             {@link boolean} 'true' if retrieval shall be
     *                                          performed anyway
     */
    public AzanTimeRetriever(Context context, ConfigParams CParams, boolean force)
            throws RetrieveError {

        /* Get current system time */
        mCal = Calendar.getInstance();
        mCtx = context;
        mCParams = CParams;

        // Calendar.MONTH is zero-based (January is 0); it stays zero-based until constructURL
        // receives month + 1.
        int month = mCal.get(Calendar.MONTH);
        int yr = mCal.get(Calendar.YEAR);

        // Network and database I/O therefore run inside the constructor, which throws
        // RetrieveError if they fail.
        retrievePrayerTimes(month, yr, force);
    }

    private void retrievePrayerTimes(int month, int yr, boolean force)
            throws RetrieveError {
        HttpURLConnection urlConn = null;
        DbAdapter db = null;

        /* Check if retrieval is required */
        if (!force && !retrievalRequired()) {
            Log.d(TAG, "Fresh retrieval not required. Skipping retrieve");
            return;
        }
        Log.d(TAG, "Fresh retrieval is required.");

        BufferedReader br = null;
        try {
            db = new DbAdapter(mCtx);

            /* Forget old prayer times */
            db.forgetOldPrayerTimes();

            // The API expects a 1-based month, e.g. March arrives as 2 and is sent as month=3.
            URL url = constructURL(month + 1, yr);

            /* Perform HTTP GET */
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            /* Bail out if it doesn't return a "Http OK Status" (i.e. code==200) */
            int httpStatus = urlConn.getResponseCode();
            // RetrieveError is not among the caught types, so it propagates unchanged while the
            // finally block still releases the reader, the adapter and the connection.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                throw new RetrieveError(
                        "HTTP error when performing HTTP GET. "
                                + "Http response code: " + httpStatus);
            }

            br = new BufferedReader(
                    new InputStreamReader(urlConn.getInputStream()));
            // Only the first line of the body is parsed, so the whole JSON document must arrive on
            // one line; a multi-line body fails with JSONException.
            insertPrayerTimesInDB(new JSONObject(br.readLine()),
                    month, yr);
        } catch (IOException | JSONException | SQLiteException | ParseException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RetrieveError(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (db != null) {
                db.close();
            }
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    /* Check if a fresh retrieval of prayer times is required */
    boolean retrievalRequired() {
        boolean required = false;
        DbAdapter db = null;
        try {
            db = new DbAdapter(mCtx);
            DateStruct ds = db.getMostRecentDate();
            /* First time call */
            if (ds == null) {
                required = true;
            } else {
                /* Check for month or year change. */
                if (Utility.getCurrYear() > ds.getYear() || Utility.getCurrMonth() > ds.getMonth()) {
                    // A later year, or a later month number than the stored one, triggers retrieval.
                    required = true;
                }
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return required;
    }

    private URL constructURL(int mnth, int yr)
            throws MalformedURLException {
        // The base comes from the system property prayer.times.url, or defaults to the public
        // aladhan host; values are concatenated without encoding, e.g. lat "21.4", lon "39.8",
        // month 3, year 2024 and method 4 give
        // /v1/calendar?latitude=21.4&longitude=39.8&month=3&year=2024&method=4.
        String httpsUrl_ = System.getProperty("prayer.times.url", "https://api.aladhan.com") +
                "/v1/calendar?" +
                "latitude=" + mCParams.mLat +
                "&longitude=" + mCParams.mLon +
                "&month=" + mnth +
                "&year=" + yr +
                "&method=" + mCParams.mCalcMethod;

        return new URL(httpsUrl_);
    }

    /*
     * Insert prayer times in DB
     */
    private void insertPrayerTimesInDB(JSONObject json,
                                       int mnth,
                                       int yr) throws JSONException, ParseException {
        JSONObject jsonObj, jsonTimings, jsonDate;
        JSONArray ja;

        DbAdapter db = null;
        Log.d(TAG, "Inserting prayer times");

        // One Calendar in the device's default time zone is reused for every entry, so each row's
        // date is the timestamp's local calendar date.
        Calendar cal = Calendar.getInstance();

        try {
            db = new DbAdapter(mCtx);
            // A missing "data", "timings", "date" or timing key throws JSONException and ends the
            // loop; rows inserted before that point stay in the database.
            ja = json.getJSONArray("data");

            for (int i = 0; i < ja.length(); i++) {
                jsonObj = ja.getJSONObject(i);
                jsonTimings = jsonObj.getJSONObject("timings");
                jsonDate = jsonObj.getJSONObject("date");

                /* NOTE: timstamp is seconds based! Hence *1000 */
                cal.setTimeInMillis(jsonDate.getLong("timestamp")*1000);

                // The stored month is zero-based, which matches the mCal.get(Calendar.MONTH)
                // values the getters later pass to getPrayerTime. The imsak time is read with the
                // literal key "Imsak", the spelling used in the response.
                db.insertPrayerTime(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_FAJR)),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_DHUHR)),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_ASR)),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_MAGHRIB)),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_ISHA)),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_SUNRISE)),
                        getTimeWithoutTZ(jsonTimings.getString(JSON_KEY_SUNSET)),
                        getTimeWithoutTZ(jsonTimings.getString("Imsak")));
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Drops everything from the first space, e.g. "05:49 +03:00" becomes "05:49"; a string with no
     * space is returned whole.
     */
    private String getTimeWithoutTZ(String t) {
        int tzIndex = t.indexOf(" ");
        return (tzIndex != -1) ? t.substring(0, tzIndex) : t;
    }

    /**
     * Each "today" getter passes a database column name and the day, zero-based month and year of
     * mCal to getPrayerTime.
     */
    public Date getTodaysFajrTime() throws RetrieveError {
        return getPrayerTime("fajr_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    public Date getTodaysDhuhrTime() throws RetrieveError {
        return getPrayerTime("dhuhr_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    public Date getTodaysAsrTime() throws RetrieveError {
        return getPrayerTime("asr_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    public Date getTodaysMaghribTime() throws RetrieveError {
        return getPrayerTime("maghrib_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    public Date getTodaysIshaTime() throws RetrieveError {
        return getPrayerTime("isha_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    public Date getTodaysSunriseTime() throws RetrieveError {
        return getPrayerTime("sunrise_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    public Date getTodaysSunsetTime() throws RetrieveError {
        return getPrayerTime("sunset_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }


    public Date getTodaysImsaakTime() throws RetrieveError {
        return getPrayerTime("imsaak_time", mCal.get(Calendar.DATE),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.YEAR));
    }

    /**
     * Normally returns the fajr time for the next day of the same month, but rolls over the month
     * or year at a month's end.
     */
    public Date getTomorrowsFajrTime() throws RetrieveError {

        int month = mCal.get(Calendar.MONTH);
        int date = mCal.get(Calendar.DATE) + 1;
        int yr = mCal.get(Calendar.YEAR);
        int maxDate = mCal.getActualMaximum(Calendar.DATE);

        // Example: on 31 December, maxDate is 31 and month 11 equals maxMonth 11, so the clone
        // advanced one day gives month 0, date 1 and the next year; on 30 April the result is date
        // 1, month 4.
        if (mCal.get(Calendar.DATE) == maxDate) {
            /* First, handle special cases of year start/end */
            int maxMonth = mCal.getActualMaximum(Calendar.MONTH);
            if (month == maxMonth) {
                /* Get the calendar for next year */
                Calendar cal_ = (Calendar) mCal.clone();
                cal_.add(Calendar.DAY_OF_YEAR, 1);
                month = cal_.getActualMinimum(Calendar.MONTH);
                date = cal_.getActualMinimum(Calendar.DATE);
                yr = cal_.get(Calendar.YEAR);
            } else {
                date = mCal.getActualMinimum(Calendar.DATE);
                month++;
            }
            /* Tomorrow is in the next month: retrieve its prayer times */
            retrievePrayerTimes(month, yr, true /* True enforces retrieval */);
        }
        return getPrayerTime("fajr_time", date, month, yr);
    }

    /*
     * Retrieve the prayer time from the DB and return it as a Date
     */
    public Date getPrayerTime(String key, int date, int month, int yr)
            throws RetrieveError {
        DbAdapter db = null;
        try {
            db = new DbAdapter(mCtx);
            String time;
            /* Retrieve time string from DB */
            time = db.getPrayerTime(month, date, yr, key);
            if (time == null) {
                throw new RetrieveError(
                        "Unable to get prayer time for: " + key);
            }
            return Utility.timeStrToDate(time, date, month, yr);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RetrieveError("Unable to get prayer time: " +
                    e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Lists all eight of today's times, one per line, using the default Date format.
     */
    @Override
    public String toString() {

        String toStr_ = "";
        try {
            toStr_ += "Fajr: " +
                    getTodaysFajrTime() + "\n";
            toStr_ += "Dhuhr: " +
                    getTodaysDhuhrTime() + "\n";
            toStr_ += "Asr: " +
                    getTodaysAsrTime() + "\n";
            toStr_ += "Maghrib: " +
                    getTodaysMaghribTime() + "\n";
            toStr_ += "Isha: " +
                    getTodaysIshaTime() + "\n";
            toStr_ += "Sunrise: " +
                    getTodaysSunriseTime() + "\n";
            toStr_ += "Sunset: " +
                    getTodaysSunsetTime() + "\n";
            toStr_ += "Imsaak: " +
                    getTodaysImsaakTime() + "\n";
        } catch (RetrieveError re) {
            Log.e(TAG, re.getMessage(), re);
            // Any single failure discards the lines already built, so callers see either the full
            // listing or an empty string.
            toStr_ = "";
        }
        return toStr_;
    }
}
