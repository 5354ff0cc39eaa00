/*
 * Stores per-day prayer times, the next azan time, per-prayer alarm modes, one configuration row
 * and a list of calculation methods in a single SQLite database. A DbAdapter owns a
 * DatabaseHelper, which is created in the constructor, and a writable SQLiteDatabase that opens on
 * first use. Most public methods call openIfClosed first, so callers may skip open; close releases
 * both objects. DatabaseHelper.onCreate builds every table and seeds a single misc row, a single
 * config row and one alarm-mode row per PrayerID, so the updates that have no WHERE clause rewrite
 * that one row. Most reads return null, 0 or UNKNOWN when no row matches.
 */
package org.tordarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Database access helper for prayer times, alarm modes and configuration.
 */
public class DbAdapter {

	private static final String TAG = "AzanDbAdapter";

	/**
	 * Column names shared by DatabaseHelper.onCreate and the queries below; onCreate runs only for
	 * a new database, so renaming a schema column here affects existing installs only if onUpgrade
	 * alters the table too.
	 */
	public static final String KEY_YEAR = "year", KEY_MONTH = "month",
			KEY_DAY = "day", KEY_FAJR_TIME = "fajr_time",
			KEY_DHUHR_TIME = "dhuhr_time", KEY_ASR_TIME = "asr_time",
			KEY_MAGHRIB_TIME = "maghrib_time", KEY_ISHA_TIME = "isha_time",
			KEY_SUNRISE_TIME = "sunrise_time", KEY_SUNSET_TIME = "sunset_time",
			KEY_IMSAAK_TIME = "imsaak_time", KEY_NEXT_AZAN_TIME = "next_azan_time",
			KEY_FAJR="fajr", KEY_DHUHR="dhuhr", KEY_ASR="asr", KEY_MAGHRIB="maghrib", KEY_ISHA="isha", 
			KEY_SUNRISE="sunrise", KEY_SUNSET="sunset", KEY_IMSAAK="imsaak", KEY_ALARM_MODE="alarm_mode",
			KEY_PRAYER_ID="prayer_id",
			KEY_LATITUDE="lat", KEY_LONGITUDE="long", KEY_CALC_METHOD="calc_method", KEY_SECT="sect",
			KEY_TZ_OFFSET_IN_MIN="tz_offset", KEY_METHOD_NAME = "method_name", KEY_METHOD_NUM="method_id",
			KEY_RECITATION="rec", KEY_TIME_FORMAT="tm_fmt", KEY_ID = "_id";

	/**
	 * Values of the config table's tm_fmt column; onCreate seeds 24-hour, which matches the
	 * DEFAULT 1 that onUpgrade gives the added column.
	 */
	public static final int TIME_FORMAT_24HR = 1;
	public static final int TIME_FORMAT_12HR = 2;
	
	public static final String DB_NAME = "azan", TBL_PRAYER_TIMES = "prayer_times", 
			TBL_MISC = "misc", TBL_AZAN_RT_PARAMS="azan_rt_params", 
			TBL_CONF="config", CALC_METHOD_TBL="calc_method";

	private final Context mCtx;

	/**
	 * Null until open first runs; replaced whenever it is found closed.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
        
        // Only the helper is built here; no database file is opened until open or openIfClosed
        // runs.
        mDbHelper = new DatabaseHelper(mCtx);
	}
    
    /**
     * Asks the helper for a writable database when mDb is null or was closed, for example after
     * close(), and returns this so calls can be chained.
     */
    public DbAdapter open(){
        if(mDbHelper == null)
            mDbHelper = new DatabaseHelper(mCtx);
        if(mDb == null){
            mDb = mDbHelper.getWritableDatabase();
        }
        if(!mDb.isOpen()){
            mDb = mDbHelper.getWritableDatabase();
        }
        
        
        return this;
    }
    /**
     * Closes the database before the helper; isClosed is then true, so the next openIfClosed
     * reopens through the same helper.
     */
    public void close(){
        if(mDb != null && mDb.isOpen())
            mDb.close();
        
        if(mDbHelper != null)
            mDbHelper.close();
    }
    public boolean isClosed(){
        if(mDb == null)
            return true;
        return !mDb.isOpen();
    }
	public void recreate() {
		
		// Only empties the calc-method table, which stays empty until setupTables runs again.
		purge();
		
	}
	
	/**
	 * Does not call openIfClosed, so open must have run first or mDb is null.
	 */
	public void purge() {
		mDb.execSQL("DELETE from " + CALC_METHOD_TBL);
	}
	
	/**
	 * Also skips openIfClosed; removes every stored day, so getPrayerTime returns null until rows
	 * are inserted again.
	 */
	public void clearPrayerTimes() {
		mDb.execSQL("DELETE FROM " + TBL_PRAYER_TIMES);
	}

	/**
	 *  Open if is not already opened
	 */
	private void openIfClosed() {
		if(isClosed())
			open();
		
	}
	
	public void insertPrayerTime(int year, int month, int day, String fajrTime, String dhuhrTime, String asrTime,
			String maghribTime, String ishaTime, String sunriseTime, String sunsetTime, String imsaakTime) {
		// Each call adds a new row even if that date already exists, because the table has no
		// unique key on year, month and day; the readers then use whichever matching row the
		// cursor returns first.
		openIfClosed();
		ContentValues values = new ContentValues();
		values.put(KEY_YEAR, year);
		values.put(KEY_MONTH, month);
		values.put(KEY_DAY, day);
		values.put(KEY_FAJR_TIME, fajrTime);
		values.put(KEY_DHUHR_TIME, dhuhrTime);
		values.put(KEY_ASR_TIME, asrTime);
		values.put(KEY_MAGHRIB_TIME, maghribTime);
		values.put(KEY_ISHA_TIME, ishaTime);
		values.put(KEY_SUNRISE_TIME, sunriseTime);
		values.put(KEY_SUNSET_TIME, sunsetTime);
		values.put(KEY_IMSAAK_TIME, imsaakTime);		
		mDb.insert(TBL_PRAYER_TIMES, null, values);
	}

	/**
	 * Returns the specified prayer time of the given date as a string that looks like hh:mm
	 * null is returned if nothing is found
	 * 
	 */
	public String getPrayerTime(int month, int day, int year, String column) {
		openIfClosed();
		Cursor cursor = null;
		try {
			// Arguments arrive as month, day, year but are bound in the WHERE clause's year,
			// month, day order as strings, for example day 7 becomes "7"; the INTEGER affinity of
			// the columns makes them compare as numbers.
			cursor = mDb.query(TBL_PRAYER_TIMES, new String[] { column },
					KEY_YEAR + "=? AND " + KEY_MONTH + "=? AND " + KEY_DAY + "=?", new String[] { year + "", month + "", day + "" }, null, null, null);
			if (cursor.getCount() == 0) {

				return null;
			} else {
				// Moves onto the first matching row; any further matches are ignored.
				cursor.moveToNext();
				String pTimeHHMM = cursor.getString(0);
				return pTimeHHMM;
			}
		} finally {
			// Runs on both returns and on exceptions, so no cursor is left open.
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Returns all prayer times of the given date as a Hashtable whose keys are:
	 * KEY_FAJR_TIME, KEY_DHUHR_TIME, KEY_ASR_TIME, KEY_MAGHRIB_TIME,
	 * KEY_ISHA_TIME, KEY_SUNRISE_TIME, KEY_SUNSET_TIME, KEY_IMSAAK_TIME
	 * null is returned if nothing is found
	 */
	public Hashtable<String, String> getAllPrayerTimes(int month, int day, int year) {
		openIfClosed();
		Cursor cursor = null;
		try {
			// Columns are read back by name through getColumnIndex, so the order of this
			// projection does not matter; the map keys are the same KEY_*_TIME column names.
			cursor = mDb.query(TBL_PRAYER_TIMES, new String[] { KEY_FAJR_TIME,
					KEY_DHUHR_TIME, KEY_ASR_TIME, KEY_MAGHRIB_TIME,
					KEY_ISHA_TIME, KEY_SUNRISE_TIME, KEY_SUNSET_TIME,
					KEY_IMSAAK_TIME }, KEY_YEAR + "=? AND " + KEY_MONTH + "=? AND " + KEY_DAY + "=?",new String[] { year + "", month + "", day + "" }, null, null, null);
			if (cursor.getCount() == 0) {
				return null;
			} else {
				cursor.moveToNext();

				Hashtable<String, String> h = new Hashtable<String, String>();
				h.put(KEY_FAJR_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_FAJR_TIME)));
				h.put(KEY_DHUHR_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_DHUHR_TIME)));
				h.put(KEY_ASR_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_ASR_TIME)));
				h.put(KEY_MAGHRIB_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_MAGHRIB_TIME)));
				h.put(KEY_ISHA_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_ISHA_TIME)));
				h.put(KEY_SUNRISE_TIME, cursor.getString(cursor
								.getColumnIndex(KEY_SUNRISE_TIME)));
				h.put(KEY_SUNSET_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_SUNSET_TIME)));
				h.put(KEY_IMSAAK_TIME, cursor.getString(cursor
						.getColumnIndex(KEY_IMSAAK_TIME)));

				return h;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/// This will populate calc methods list in the database.
    public void setupTables(){
    	// Does not call openIfClosed; each call appends both rows again, so running it twice
    	// without purge duplicates the list.
    	ContentValues values;
    	
		values = new ContentValues();
		values.put(	KEY_METHOD_NAME, "Leva Research Institue Qom Iran");
		values.put(KEY_METHOD_NUM, 0);
		mDb.insert(CALC_METHOD_TBL, null, values);
		
		values = new ContentValues();
		values.put(	KEY_METHOD_NAME, "University of Islamic Sciences Karachi Pakistan");
		values.put(KEY_METHOD_NUM, 1);
		mDb.insert(CALC_METHOD_TBL, null, values);
		
    }
    
    /**
     * forgets the prayer times of every month other than the current month
     */
    public void forgetOldPrayerTimes() {
    	// Deletes every row whose month differs from the current Calendar.MONTH, which counts
    	// January as 0, whatever the year, so rows of the current month in other years are kept.
    	openIfClosed();
    	Calendar cal = Calendar.getInstance();
    	Log.d(TAG, "Foregetting old prayer times");
		String updateQuery = "DELETE FROM " + TBL_PRAYER_TIMES +
		" WHERE " + KEY_MONTH + " != " + cal.get(Calendar.MONTH);
		
		mDb.execSQL(updateQuery);
	}
    
    
    public DateStruct getMostRecentDate() {
    	openIfClosed();
    	Cursor cursor = null;
		try {
			// An aggregate without GROUP BY returns one row even on an empty table, with the value
			// NULL, so that NULL also means no date.
			cursor = mDb.rawQuery("SELECT MAX(" + KEY_YEAR + ") FROM " + TBL_PRAYER_TIMES, null);
			if (cursor.getCount() == 0) {
				return null;
			}
			cursor.moveToNext();
			if (cursor.isNull(0)) {
				return null;
			}
			int year = cursor.getInt(0);

			// Each cursor is closed before the variable is reassigned; the finally block closes
			// only the last one.
			cursor.close();
			cursor = mDb.rawQuery("SELECT MAX(" + KEY_MONTH + ") FROM " + TBL_PRAYER_TIMES + " WHERE "
					+ KEY_YEAR + "=?", new String[] { year + "" });

			if (cursor.getCount() == 0)
				return null;

			cursor.moveToNext();
			// The year came from an existing row, so this MAX and the day's MAX are not NULL.
			int month = cursor.getInt(0);

			cursor.close();
			cursor = mDb.rawQuery("SELECT MAX(" + KEY_DAY + ") FROM " + TBL_PRAYER_TIMES + " WHERE "
					+ KEY_YEAR + "=? AND " + KEY_MONTH + "=?", new String[] { year + "", month + "" });

			if (cursor.getCount() == 0) {
				return null;
			}
			cursor.moveToNext();

			int day = cursor.getInt(0);

			return new DateStruct(year, month, day);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}
    
    /**
     * Has no WHERE clause, so it rewrites every misc row, which is the single row seeded by
     * onCreate.
     */
    public void updateNextAzanTime(long timeInMillis) {
    	openIfClosed();
		String updateQuery = "UPDATE " + TBL_MISC +
		" SET " + KEY_NEXT_AZAN_TIME + " = " + timeInMillis;
			
		mDb.execSQL(updateQuery);
	}

    /**
     * Returns the next azan time in msecs since epoch or 0 if no azan is scheduled
     */
    public long getNextAzanTime() {
    	// A new database also yields 0, from the "0" seeded by onCreate, so it cannot be told
    	// apart from no azan scheduled.
    	openIfClosed();
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery("SELECT " + KEY_NEXT_AZAN_TIME + " FROM " + TBL_MISC ,null);
			if (cursor.getCount() == 0)
				return 0;
			else {
				cursor.moveToNext();
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/// Sets the given prayer's specified alarm mode
	public void updateAlarmMode(PrayerID prayerID, AlarmMode m) {
		openIfClosed();
		// Both values are stored as enum ordinals, so reordering PrayerID or AlarmMode changes
		// what existing rows mean; if no row has this prayer id, nothing is updated.
		String updateQuery = "UPDATE " + TBL_AZAN_RT_PARAMS +
		" SET " + KEY_ALARM_MODE + " = " + m.ordinal() + " WHERE " + KEY_PRAYER_ID + " = " + prayerID.ordinal();
			
		mDb.execSQL(updateQuery);
		
	}
	/// Returns the alarm mode for the prayer
	public AlarmMode getAlarmMode(PrayerID prayerID) {
		openIfClosed();
		// Checked after openIfClosed, so the database may already have been opened when UNKNOWN is
		// returned.
		if(prayerID == null) {
			Log.e(TAG, "PrayerID is found to be null in getAlarmMode()");
			return AlarmMode.UNKNOWN;
		}
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery("SELECT " + KEY_ALARM_MODE + " FROM " + TBL_AZAN_RT_PARAMS + " WHERE " + KEY_PRAYER_ID + " = ?",
					new String[] {prayerID.ordinal() + ""});
			if (cursor.getCount() == 0) {
				return AlarmMode.UNKNOWN;
			} else {
				cursor.moveToNext();
				int amInt = cursor.getInt(0);
				// Converts the stored ordinal back to the enum; a value outside AlarmMode's range
				// throws ArrayIndexOutOfBoundsException.
				return AlarmMode.values()[amInt];
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
	}
	/**
	 * Updates the stored configuration with the given parameters
	 * @param config
	 */
	public void updateConfig(ConfigParams config) {
		openIfClosed();
		// Rewrites every config row but leaves tm_fmt untouched; values go in as bound arguments
		// in the same order as the placeholders.
		String updateQuery = "UPDATE " + TBL_CONF +
		" SET " + KEY_LATITUDE + " = ?" +
		","+ KEY_LONGITUDE+ "=?" + 
		"," + KEY_CALC_METHOD + "=?" +
		"," + KEY_TZ_OFFSET_IN_MIN + "=?" +
		"," + KEY_SECT + "=?";		
			
		mDb.execSQL(updateQuery, new Object[] { config.mLat, config.mLon, config.mCalcMethod,
				config.mTZOffset, config.mSect });
	}
	/**
	 * Returns all configuration parameters as a ConfigParams object
	 */
	public ConfigParams getConfig() {
		openIfClosed();
		// Relies on the row seeded by onCreate; with no row, moveToNext returns false and the
		// getters throw. Column positions 0 to 4 match the ConfigParams constructor: lat, lon,
		// calc method, tz offset, sect.
		Cursor cursor = mDb.query(TBL_CONF, new String[] {KEY_LATITUDE, KEY_LONGITUDE, KEY_CALC_METHOD,KEY_TZ_OFFSET_IN_MIN, KEY_SECT}
		, null, null, null, null, null);
		
		cursor.moveToNext();
		
		ConfigParams config = new ConfigParams(cursor.getString(0), cursor.getString(1),
				cursor.getInt(2), cursor.getLong(3), cursor.getInt(4));
		cursor.close();
		
		return config;
	}
	/**
	 * Returns all alarm modes in the database as a Hashtable<PrayerID, AlarmMode>.
	 */
	public Hashtable<PrayerID, AlarmMode> getAllAlarmModes() {
		openIfClosed();
		Cursor cursor = null;
		try {
			// Rows are turned back into enums by ordinal; if two rows share a prayer id, the later
			// one overwrites the earlier in the map.
			cursor = mDb.rawQuery("SELECT " + KEY_PRAYER_ID + "," + KEY_ALARM_MODE + " FROM " + TBL_AZAN_RT_PARAMS , null);
			if (cursor.getCount() == 0) {
				return null;
			} else {
				Hashtable<PrayerID, AlarmMode> h = new Hashtable<PrayerID, AlarmMode>();
				while(cursor.moveToNext()) {
					int iPID = cursor.getInt(0);
					int iAM = cursor.getInt(1);
					PrayerID pid = PrayerID.values()[iPID];
					AlarmMode am = AlarmMode.values()[iAM];
					
					h.put(pid, am);	
				}
				
				return h;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	class NoRecordError extends Exception {

		private static final long serialVersionUID = 1L;

		NoRecordError(String e) {
			super(e);
		}
	}

	/**
	 * Creates the schema on a new database and adds the tm_fmt column to databases from versions
	 * before 7.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		
		boolean upgrading = false;
		DatabaseHelper(Context context) {
			// Raising this version number makes SQLiteOpenHelper call onUpgrade with the stored
			// older version.
			super(context, DB_NAME, null, 7);
		}

    	
		@Override
		public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "In OnCreate");
			db.execSQL("create table " + TBL_PRAYER_TIMES + "(_id integer primary key autoincrement, "

					+ KEY_YEAR + " integer, "
					+ KEY_MONTH + " integer, "
					+ KEY_DAY + " integer, "
					+ KEY_FAJR_TIME + " text, "
					+ KEY_DHUHR_TIME + " text, "
					+ KEY_ASR_TIME + " text, "
					+ KEY_MAGHRIB_TIME + " text, "
					+ KEY_ISHA_TIME + " text, "
					+ KEY_SUNRISE_TIME + " text, "
					+ KEY_SUNSET_TIME + " text, "
					+ KEY_IMSAAK_TIME + " text " + ")");

			// Holds exactly one row, seeded just below, which updateNextAzanTime and
			// getNextAzanTime treat as the only row.
			db.execSQL("create table " + TBL_MISC + "(" + KEY_NEXT_AZAN_TIME + " UNSIGNED BIG INT)");
			
			ContentValues values = new ContentValues();
			values.put(KEY_NEXT_AZAN_TIME, "0");
			db.insert(TBL_MISC, null, values);
			
			db.execSQL("create table " + TBL_CONF + "(" + KEY_LATITUDE + " text," + KEY_LONGITUDE + " text," +
					KEY_CALC_METHOD + " integer," +
					KEY_TZ_OFFSET_IN_MIN + " unsigned big int,"+
					KEY_SECT + " integer,"+
					KEY_TIME_FORMAT + " integer" + 
					")");
			
			 // The "0" strings take on the column affinity: the integer columns store 0, while lat
			 // and long, being text, keep "0".
			 values = new ContentValues();
			values.put(KEY_LATITUDE, "0");
			values.put(KEY_LONGITUDE, "0");
			values.put(KEY_CALC_METHOD, "0");
			values.put(KEY_TZ_OFFSET_IN_MIN, "0");
			values.put(KEY_SECT,"0");
			values.put(KEY_TIME_FORMAT, TIME_FORMAT_24HR);
			
			db.insert(TBL_CONF, null, values);
			
			
			// The calc methods list that setupTables fills and purge empties.
			db.execSQL("create table " + CALC_METHOD_TBL + "(" + KEY_METHOD_NAME + " text," +
					KEY_METHOD_NUM + " integer" + ")");

			db.execSQL("create table " + TBL_AZAN_RT_PARAMS + "(" +
					KEY_PRAYER_ID + " INTEGER," +
					KEY_ALARM_MODE+ " INTEGER" + ")");
			
			// Seeds one FULL row for every PrayerID, UNKNOWN included, so updateAlarmMode always
			// finds a row to update.
			PrayerID[] pids = PrayerID.values();
			for(int i=0;i< pids.length;i++) {
				values = new ContentValues();
				values.put(KEY_PRAYER_ID, pids[i].ordinal());
				values.put(KEY_ALARM_MODE, AlarmMode.FULL.ordinal());
				
				db.insert(TBL_AZAN_RT_PARAMS, null, values);
			}
			
	  }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

            Log.w(TAG, "Altering table");
            // Existing rows are kept; the only change is the tm_fmt column that version 7 added,
            // which gets 1. Installs already at version 7 or later have it.
            if (oldVersion < 7)
                db.execSQL("ALTER TABLE " + TBL_CONF + " ADD COLUMN " + KEY_TIME_FORMAT + " INTEGER DEFAULT 1");

		}

	}

	

	private DatabaseHelper mDbHelper;

	
	/**
	 * Writes the value as given, without checking it against the two TIME_FORMAT constants.
	 */
	public void updateTimeFormat(int timeFormat) {
		openIfClosed();
		String updateQuery = "UPDATE " + TBL_CONF + " SET " + KEY_TIME_FORMAT + " = " + timeFormat;
		mDb.execSQL(updateQuery);
		
	}
	public int getTimeFormat() {
		openIfClosed();
		// Reads the first config row; an empty table raises a RuntimeException instead of
		// returning a default.
		Cursor cursor = mDb.rawQuery("SELECT " + KEY_TIME_FORMAT + " FROM " + TBL_CONF,null);
		if (cursor.getCount() == 0)
			throw new RuntimeException("SELECT returned zero rows for TIME_FORMAT column");
		
		cursor.moveToNext();
		int res = cursor.getInt(0);
		cursor.close();
		
		return res;
	}

	
}
