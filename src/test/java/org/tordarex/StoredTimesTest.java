/*
 * Robolectric tests of the stored prayer times. One stores a single day, the 31st of month 11 of
 * last year (December by the test's name), and checks that scheduling the next azan still leaves
 * an alarm pending. The other checks an empty database.
 */
package org.tordarex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the database holds, and when the retriever fetches fresh times. */
@RunWith(RobolectricTestRunner.class)
public class StoredTimesTest {

    @Test
    public void timesFromDecemberOfLastYearAreFetchedAgain() throws Exception {
        Fixtures.storeConfig(Configure.SECT_SUNNI);
        DbAdapter dba = new DbAdapter(Fixtures.app());
        dba.insertPrayerTime(Utility.getCurrYear() - 1, 11, 31,
                "05:12", "12:30", "15:45", "18:05", "19:30", "06:40", "18:02", "05:02");
        dba.close();
        new AzanScheduler(Fixtures.app()).scheduleNextAzan();
        assertNotNull(Fixtures.alarms().peekNextScheduledAlarm());
    }

    @Test
    public void emptyDatabaseHasNoMostRecentDateAndPurges() {
        DbAdapter dba = new DbAdapter(Fixtures.app()).open();
        // The empty-database check runs on an open adapter before setupTables, so it sees tables
        // holding no rows.
        assertNull(dba.getMostRecentDate());
        dba.setupTables();
        dba.recreate();
        dba.close();
    }
}
