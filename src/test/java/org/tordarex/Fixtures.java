package org.tordarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Puts the database in the state that Configure and the retriever leave it in. */
final class Fixtures {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Istanbul's coordinates with the Karachi method, as Configure stores them. */
    static void storeConfig(int sect) {
        DbAdapter dba = new DbAdapter(app());
        dba.updateConfig(new ConfigParams("41.0082", "28.9784", 1, 180, sect));
        dba.close();
    }

    /** The same times for today and tomorrow, so a next azan always exists. */
    static void storeTimes() {
        DbAdapter dba = new DbAdapter(app());
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 2; i++) {
            dba.insertPrayerTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE),
                    "05:12", "12:30", "15:45", "18:05", "19:30", "06:40", "18:02", "05:02");
            day.add(Calendar.DATE, 1);
        }
        dba.close();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs the main looper until the app's worker threads have done what is asked. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
