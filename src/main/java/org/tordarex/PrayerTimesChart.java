/*
 * Shows today's five prayer times in a list. onCreate calls fillData, which asks fillPrayerTime
 * for each prayer in turn; each call opens its own DbAdapter, reads one column for the current
 * date and formats it as hours and zero-padded minutes. If any time is missing or fails to parse,
 * fillData returns false before an adapter is set, so the list stays empty.
 */
package org.tordarex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrayerTimesChart extends Activity {
	private static final String TAG = "PrayerTimesChart";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prayer_times_chart);
		
		fillData();
		
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        
    }
	@Override
	protected void onResume() {
        super.onResume();
        
    }
	
	
	
	private boolean fillData() {
		List<Map<String, ?>> li = new ArrayList<Map<String, ?>>();
		
		// The order of these calls is the order of the rows on screen.
		Map m_f =  fillPrayerTime("Fajr",DbAdapter.KEY_FAJR_TIME);
		if( m_f  == null)
			return false;
		Map m_d =  fillPrayerTime("Dhuhr",DbAdapter.KEY_DHUHR_TIME);
		if( m_d  == null)
			return false;
		Map m_a =  fillPrayerTime("Asr",DbAdapter.KEY_ASR_TIME);
		if( m_a  == null)
			return false;
		Map m_m =  fillPrayerTime("Maghrib",DbAdapter.KEY_MAGHRIB_TIME);
		if( m_m  == null)
			return false;
		Map m_i =  fillPrayerTime("Isha",DbAdapter.KEY_ISHA_TIME);
		if( m_i  == null)
			return false;
		li.add(m_f);
		li.add(m_d);
		li.add(m_a);
		li.add(m_m);
		li.add(m_i);
		
		// Keys are paired by position with prayer_name and prayer_time in each char_row.
		String[] from = {"p_name","p_time"};
		
		
		((ListView) findViewById(R.id.lvw_prayer_times)).setAdapter(new SimpleAdapter(this, li, R.layout.char_row, from, new int[] {R.id.prayer_name,R.id.prayer_time}));
		
		return true;
	}
	
	private Map fillPrayerTime(String pName, String columnName) {
		DbAdapter dbAdapter = null;
		try {
			dbAdapter = new DbAdapter(this);
			int currMonth = Utility.getCurrMonth();
			int currDay = Utility.getCurrDay();
			int currYear = Utility.getCurrYear();
			
			String prayerTimeHHMM = dbAdapter.getPrayerTime(currMonth, currDay, currYear, columnName);
			// A missing time makes fillData stop at that prayer.
			if(prayerTimeHHMM == null)
				return null;
			Date date = Utility.timeStrToDate(prayerTimeHHMM);
			
			Map map = new HashMap();
			map.put("p_name", pName);
			// Hours are not padded and minutes are, so hour 5 and minute 7 show as 5:07.
			map.put("p_time", date.getHours() + ":" + String.format("%02d", date.getMinutes()));
			
			return map;
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			// Runs on every return, including the null ones.
			dbAdapter.close();
		}	
		return null;
	}
	
	class StringPair {
		public String first, second;
		
		public StringPair(String f, String s) {
			first = f; second = s;
		}
	}
}
