/*
 * Robolectric tests of StreamService and PodcastService running on ShadowMediaPlayer. Commands are
 * started by hand, then the shared state in BrandedApplication and the CapturingSession's last
 * playback state are checked. A notification button is pressed by calling its receiver on the
 * saved broadcast intent and then delivering the command that the receiver started. Commands one
 * service starts for another sit in the shadow application's queue until deliver hands them on,
 * which makes the order of cross-service stops explicit.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The two players, their notifications and the receivers of its buttons (jobs 8-12). */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final BrandedApplication app = BrandedApplication.getContext();
    /**
     * A new session per test instance, so session.state starts null in each test.
     */
    private final AndroidAutoServiceTest.CapturingSession session = new AndroidAutoServiceTest.CapturingSession(application);

    @Before
    public void setUp() {
        // Set before any service starts, so the services' playback states land in this test's
        // session.
        app.setmSession(session);
    }

    private static void addMedia(String url) {
        // ShadowMediaPlayer only prepares data sources it has media info for. This one lasts
        // 600000 ms (10 minutes) and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    private static <T extends Service> ServiceController<T> start(Class<T> service, String action) {
        // Creates the service and runs one command with startId 1.
        ServiceController<T> controller = Robolectric.buildService(service, new Intent().setAction("com.quarotor.radiotexaslive." + action));
        return controller.create().startCommand(0, 1);
    }

    private static MediaPlayer player(ServiceController<?> service) {
        // Idling first runs the prepared callbacks. The private mediaPlayer field is then read by
        // reflection; it is null after StreamService stops.
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    /** Presses the foreground notification's button and hands the receiver's command on to the service. */
    private void pressButton(ServiceController<?> service, BroadcastReceiver receiver, String expectedBroadcast) {
        // The first action of the last foreground notification is the play or stop button. Its
        // saved intent must target the given receiver with the expected broadcast.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Intent broadcast = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(receiver.getClass().getName(), broadcast.getComponent().getClassName());
        assertEquals("com.quarotor.radiotexaslive." + expectedBroadcast, broadcast.getAction());
        receiver.onReceive(application, broadcast);
        deliver(service);
    }

    /** Hands the next command that the app started on to the service, as Android does. */
    private void deliver(ServiceController<?> service) {
        Intent command = shadowOf(application).getNextStartedService();
        assertEquals(service.get().getClass().getName(), command.getComponent().getClassName());
        // startId 2 marks it as a later command than the one from start.
        service.withIntent(command).startCommand(0, 2);
    }

    /** The session plays and the shade shows the current player's notification, titled title, with Stop. */
    private void assertPlaysInShade(String title) {
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.state.getState());
        // contentEquals is used because action titles are CharSequences.
        assertTrue(shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE)) && "Stop".contentEquals(n.actions[0].title)));
    }

    @Test
    public void streamPlaysAndStopsFromItsNotification() {
        addMedia(application.getString(R.string.stream_url));
        ServiceController<StreamService> stream = start(StreamService.class, "ACTION_PLAYER_PLAY");
        // After PLAY, the player plays, the shared flag is set, the live stream is current and the
        // session reads PLAYING.
        assertTrue(player(stream).isPlaying());
        assertTrue(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.state.getState());

        // The notification offers STOP while playing. Delivering the receiver's command releases
        // the player (null), clears the flag and sets STOPPED. The first log carries the source
        // "lock screen".
        pressButton(stream, new NotificationPlayerBroadcastReceiver(), "BROADCAST_PLAYER_STOP");
        assertNull(player(stream));
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.state.getState());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("lock screen"));

        // Once stopped, the same button now broadcasts PLAY.
        pressButton(stream, new NotificationPlayerBroadcastReceiver(), "BROADCAST_PLAYER_PLAY");
        assertTrue(app.isPlaying());
    }

    @Test
    public void podcastPlaysSeeksPausesAndResumes() {
        AndroidAutoServiceTest.storePlaylists();
        app.setSelectedPodcastURL("http://127.0.0.1:8000/pod1.mp3");
        addMedia("http://127.0.0.1:8000/pod1.mp3");
        addMedia(application.getString(R.string.stream_url));
        // The stream starts first. PodcastService's PLAY_REMOTE then queues STOP for
        // StreamService, and deliver(stream) runs it. Podcasts are current by then, so the session
        // stays PLAYING and the shade shows Episode 1.
        ServiceController<StreamService> stream = start(StreamService.class, "ACTION_PLAYER_PLAY");
        ServiceController<PodcastService> podcast = start(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        deliver(stream);
        assertFalse(app.isPlaying());
        assertPlaysInShade("Episode 1");
        assertTrue(player(podcast).isPlaying());
        assertTrue(app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertEquals("Episode 1", shadowOf(podcast.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Forty seconds of playback put the position at 40000. BACKWARD gives 40000 - 30000 =
        // 10000, and FORWARD gives 10000 + 30000 = 40000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        podcast.withIntent(new Intent().setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_BACKWARD")).startCommand(0, 2);
        assertEquals(10000, player(podcast).getCurrentPosition());
        podcast.withIntent(new Intent().setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_FORWARD")).startCommand(0, 3);
        assertEquals(40000, player(podcast).getCurrentPosition());

        pressButton(podcast, new NotificationPodcastPlayerBroadcastReceiver(), "BROADCAST_PLAYER_STOP");
        // Exactly two FirebaseAnalytics log lines by this point. The pause sets the flag false and
        // the session to STOPPED.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertFalse(app.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.state.getState());
        // Ten more seconds leave the position at 40000, proving a pause rather than continued
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(40000, player(podcast).getCurrentPosition());

        // PLAY resumes the existing player at 40000 instead of reloading from 0.
        pressButton(podcast, new NotificationPodcastPlayerBroadcastReceiver(), "BROADCAST_PLAYER_PLAY");
        assertTrue(player(podcast).isPlaying());
        assertEquals(40000, player(podcast).getCurrentPosition());
        assertTrue(app.isPodcastPlaying());

        // Starting the stream stops the podcast, whose STOP comes after.
        stream.withIntent(new Intent().setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY")).startCommand(0, 3);
        // The podcast's STOP arrives after the stream has made itself current. So the pause clears
        // podcastPlaying without marking the session stopped, and the shade shows Listen Live
        // playing.
        deliver(podcast);
        assertFalse(app.isPodcastPlaying());
        assertPlaysInShade("Listen Live");

        // With no podcast selected the receiver sends nothing.
        app.setSelectedPodcastURL(null);
        new NotificationPodcastPlayerBroadcastReceiver().onReceive(application, new Intent("com.quarotor.radiotexaslive.BROADCAST_PLAYER_STOP"));
        assertNull(shadowOf(application).getNextStartedService());
    }
}
