/*
 * Robolectric tests of playback. One test runs AzanPlayer as JobScheduler would, for each sect.
 * The other sends AzanService play and stop actions. The setup makes every asset a one-second clip
 * and gives each asset descriptor a data source named by its start offset. assertPlaying then
 * compares the player's data source with the one built for the expected asset, so every check
 * names the file that is playing.
 */
package org.tordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** AzanPlayer run as JobScheduler runs it, and AzanService's play and stop actions. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * MediaInfo gives each source a 1000 ms duration and no preparation delay, which is why
     * advancing the clock by 1000 ms below ends playback.
     */
    @Before
    public void mediaInfo() {
        // The host's part: the player learns each asset's length, and a descriptor names its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Playing an azan through the service schedules the next one, which needs stored times.
        Fixtures.storeTimes();
    }

    /** The asset that a player of the given object is playing. */
    private static void assertPlaying(Object owner, String asset) throws Exception {
        // Reads the private field mediaPlayer by name, so renaming that field breaks these tests.
        MediaPlayer player = ReflectionHelpers.getField(owner, "mediaPlayer");
        long offset = Fixtures.app().getAssets().openFd(asset).getStartOffset();
        // Assets are told apart only by their start offset in the package, through the transform
        // set in mediaInfo.
        assertEquals(DataSource.toDataSource("asset at " + offset), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void playerJobPlaysTheStoredSectsAzanAndFinishes() throws Exception {
        // Indexed by sect value: 1 plays shia.mp3 and 2 plays sunni.mp3. Index 0 is never used.
        String[] assets = {null, "shia.mp3", "sunni.mp3"};
        for (int sect = 1; sect <= 2; sect++) {
            Fixtures.storeConfig(sect);
            AzanPlayer.schedulePlayerJob(Fixtures.app());
            JobInfo job = ((JobScheduler) Fixtures.app().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                    .getPendingJob(AzanPlayer.PLAYER_JOB_ID);
            // JobParameters is built by hand with the pending job's id and extras. The other
            // arguments are null or false because the player reads only these.
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null,
                    0, false, false, false, null, null, null);
            AzanPlayer player = Robolectric.setupService(AzanPlayer.class);
            // true means the job goes on after onStartJob returns, and the player must finish it
            // itself.
            assertTrue(player.onStartJob(params));
            shadowOf(Looper.getMainLooper()).idle();
            assertPlaying(player, assets[sect]);
            assertFalse(shadowOf(player).getIsJobFinished());
            // Advancing 1000 ms plays the clip to its end, after which the player must have marked
            // the job finished.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertTrue(shadowOf(player).getIsJobFinished());
        }
    }

    private static void start(AzanService service, int action, PrayerID prayer, int sect) throws Exception {
        Intent intent = new Intent(Fixtures.app(), AzanService.class)
                .putExtra(AzanService.KEY_ACTION, action).putExtra("prayer_id", prayer.ordinal()).putExtra("sect", sect);
        // Calls onStartCommand directly with start id 1, as the system would for a started
        // service.
        service.onStartCommand(intent, 0, 1);
        if (action == AzanService.ACTION_PLAY_AZAN) {
            // each azan schedules the next one off the main thread
            Fixtures.idleUntil(() -> Fixtures.alarms().getNextScheduledAlarm() != null);
        }
    }

    @Test
    public void serviceAzanFollowsPrayerAndSectAndStops() throws Exception {
        Fixtures.storeConfig(Configure.SECT_SUNNI);
        AzanService service = Robolectric.setupService(AzanService.class);
        // For Sunni, Fajr has its own file. Dhuhr plays the plain Sunni file, and for Shia the
        // Shia file.
        start(service, AzanService.ACTION_PLAY_AZAN, PrayerID.FAJR, Configure.SECT_SUNNI);
        assertPlaying(service, "fajr.mp3");
        start(service, AzanService.ACTION_PLAY_AZAN, PrayerID.DHUHR, Configure.SECT_SUNNI);
        assertPlaying(service, "sunni.mp3");
        start(service, AzanService.ACTION_PLAY_AZAN, PrayerID.DHUHR, Configure.SECT_SHIA);
        assertPlaying(service, "shia.mp3");

        start(service, AzanService.ACTION_STOP_AZAN, PrayerID.DHUHR, Configure.SECT_SHIA);
        // Stop drops the player and stops the service itself.
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // An unknown sect 3 starts no player and posts an error notification instead. The helper
        // still waits for an alarm, so the next azan is scheduled even then.
        start(service, AzanService.ACTION_PLAY_AZAN, PrayerID.ASR, 3);
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
        Notification error = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Unable to play Azan. Unrecognized sect: 3", error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
