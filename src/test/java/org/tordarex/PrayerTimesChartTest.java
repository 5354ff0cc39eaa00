/*
 * Opens the prayer times chart and checks its list: today's five prayers in day order, each row a
 * map of name and time. With no times stored for today the list is empty.
 */
package org.tordarex;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimesChartTest {

    private static ListView chart() {
        return Robolectric.buildActivity(PrayerTimesChart.class).setup().get().findViewById(R.id.lvw_prayer_times);
    }

    @Test
    public void listsTodaysFivePrayersInOrder() {
        Fixtures.storeTimes();
        ListView chart = chart();
        // The stored times are "05:12" and so on, but the chart drops the leading zero of the
        // hour, giving "5:12".
        String[][] rows = {{"Fajr", "5:12"}, {"Dhuhr", "12:30"}, {"Asr", "15:45"}, {"Maghrib", "18:05"}, {"Isha", "19:30"}};
        assertEquals(rows.length, chart.getCount());
        for (int i = 0; i < rows.length; i++) {
            Map<?, ?> row = (Map<?, ?>) chart.getItemAtPosition(i);
            assertEquals(rows[i][0], row.get("p_name"));
            assertEquals(rows[i][1], row.get("p_time"));
        }
    }

    @Test
    public void listIsEmptyWithoutTodaysTimes() {
        // The database holds nothing here, so no row is shown.
        assertEquals(0, chart().getCount());
    }
}
