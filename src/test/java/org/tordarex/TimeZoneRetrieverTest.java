/*
 * Robolectric tests of TimeZoneRetriever.retrieveTimezone: two coordinate pairs must map to the
 * IDs Europe/Istanbul and Asia/Tehran, and a failed lookup must surface as RetrieveError.
 */
package org.tordarex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneRetrieverTest {

    @Test
    public void zonesOfTwoPlaces() throws Exception {
        assertEquals("Europe/Istanbul", TimeZoneRetriever.retrieveTimezone(41.0082, 28.9784).getID());
        assertEquals("Asia/Tehran", TimeZoneRetriever.retrieveTimezone(35.6892, 51.389).getID());
    }

    @Test(expected = RetrieveError.class)
    public void httpErrorBecomesRetrieveError() throws Exception {
        // Latitude 95 lies outside the range of ±90, so this lookup must fail rather than return a
        // zone.
        TimeZoneRetriever.retrieveTimezone(95, 0);
    }
}
