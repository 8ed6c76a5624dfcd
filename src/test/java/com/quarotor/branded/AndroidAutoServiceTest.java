/*
 * Robolectric tests of AndroidAutoService as Android Auto sees it. A MediaBrowserCompat bound to
 * the service browses the root, the Podcasts level and a playlist. The session callback that the
 * service installs is then driven directly, and each command it causes is read back from the
 * shadow application's queue of started services. storePlaylists, CapturingSession,
 * sessionCallback and assertStarted are shared with PlayersTest. Each test gets a fresh
 * application, so Realm.init in BrandedApplication.onCreate starts it with an empty store.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Android Auto browsing the tree and driving the session (jobs 1-7). */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Stores playlist p2 "Talks" before p1 "Morning Show", so title order differs from insertion
     * order. Two episodes go under p1 and one under p2.
     */
    static void storePlaylists() {
        Realm realm = Realm.getDefaultInstance();
        realm.copyToRealm(new PodcastPlaylist("p2", "Talks"));
        realm.copyToRealm(new PodcastPlaylist("p1", "Morning Show"));
        realm.copyToRealm(new Podcast("pod1", "http://127.0.0.1:8000/pod1.mp3", "Episode 1", "p1"));
        realm.copyToRealm(new Podcast("pod2", "http://127.0.0.1:8000/pod2.mp3", "Episode 2", "p1"));
        realm.copyToRealm(new Podcast("pod3", "http://127.0.0.1:8000/pod3.mp3", "Talk 1", "p2"));
    }

    /** Binds AndroidAutoService as Android Auto does and loads the children of parentId. */
    private List<MediaBrowserCompat.MediaItem> browse(String parentId) {
        // The service's binder is registered for this component, so the browser's bindService
        // connects to this instance in-process.
        ComponentName component = new ComponentName(application, AndroidAutoService.class);
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(application, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Idling the main looper lets the connection finish before subscribing; getRoot needs a
        // connected browser.
        shadowOf(Looper.getMainLooper()).idle();
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // "root" is a marker replaced by the root ID that the service reports. Any other string is
        // used as the parent ID.
        browser.subscribe(parentId.equals("root") ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        // Idling delivers onChildrenLoaded, so the list is filled when returned. It stays empty if
        // nothing was loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return children;
    }

    @Test
    public void browsesTheRootAsAndroidAutoDoes() {
        storePlaylists();
        List<MediaBrowserCompat.MediaItem> root = browse("root");
        // Expects exactly two root items: a playable "Listen Live" and a browsable "Podcasts",
        // each with an icon bitmap.
        assertEquals(2, root.size());
        assertEquals("Listen Live", root.get(0).getDescription().getTitle());
        assertTrue(root.get(0).isPlayable());
        assertNotNull(root.get(0).getDescription().getIconBitmap());
        assertEquals("Podcasts", root.get(1).getDescription().getTitle());
        assertTrue(root.get(1).isBrowsable());
        assertNotNull(root.get(1).getDescription().getIconBitmap());
    }

    @Test
    public void rootHasNoPodcastsWithoutPlaylists() {
        List<MediaBrowserCompat.MediaItem> root = browse("root");
        // With no stored playlists, the Podcasts item is left out and the root holds only Listen
        // Live.
        assertEquals(1, root.size());
        assertEquals("Listen Live", root.get(0).getDescription().getTitle());
    }

    @Test
    public void browsesPlaylistsByTitleAndTheirPodcasts() {
        storePlaylists();
        List<MediaBrowserCompat.MediaItem> playlists = browse("podcastsMediaId");
        // p1 comes first although it was stored second, matching title order ("Morning Show"
        // before "Talks").
        assertEquals(2, playlists.size());
        assertEquals("p1", playlists.get(0).getMediaId());
        assertEquals("Morning Show", playlists.get(0).getDescription().getTitle());
        assertEquals("p2", playlists.get(1).getMediaId());
        assertTrue(playlists.get(1).isBrowsable());

        List<MediaBrowserCompat.MediaItem> podcasts = browse("p1");
        // Only p1's two episodes appear, in stored order, as playable items; pod3 belongs to p2.
        assertEquals(2, podcasts.size());
        assertEquals("pod1", podcasts.get(0).getMediaId());
        assertEquals("Episode 2", podcasts.get(1).getDescription().getTitle());
        assertTrue(podcasts.get(1).isPlayable());
    }

    /** Keeps the callback that AndroidAutoService sets on the application's session. */
    static class CapturingSession extends MediaSessionCompat {
        Callback callback;
        PlaybackStateCompat state;

        CapturingSession(Context context) {
            super(context, "test");
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
            // super keeps the real session dispatching to the callback.
            super.setCallback(callback);
        }

        @Override
        public void setPlaybackState(PlaybackStateCompat state) {
            this.state = state;
        }
    }

    /**
     * The session is put on the application before the service is created. The callback returned
     * is whatever the service set on it during create.
     */
    static MediaSessionCompat.Callback sessionCallback(Context context) {
        CapturingSession session = new CapturingSession(context);
        BrandedApplication.getContext().setmSession(session);
        Robolectric.buildService(AndroidAutoService.class).create();
        return session.callback;
    }

    /**
     * getNextStartedService removes the oldest started intent, so calls check commands in the
     * order they were started. The assertion fails if nothing was started. Actions are given
     * without the "com.quarotor.radiotexaslive." prefix.
     */
    static void assertStarted(Context context, Class<?> service, String action) {
        Intent started = shadowOf((Application) context.getApplicationContext()).getNextStartedService();
        assertNotNull(started);
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals("com.quarotor.radiotexaslive." + action, started.getAction());
    }

    @Test
    public void playsFromMediaId() {
        storePlaylists();
        MediaSessionCompat.Callback callback = sessionCallback(application);

        // "listenLiveMediaId" starts StreamService with PLAY.
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        assertStarted(application, StreamService.class, "ACTION_PLAYER_PLAY");

        // An episode's podcastId starts PodcastService with PLAY_REMOTE and selects that episode,
        // as the title lookup then shows.
        callback.onPlayFromMediaId("pod3", null);
        assertStarted(application, PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        assertEquals("Talk 1", BrandedApplication.getContext().getSelectedPodcast().getTitle());

        // An unknown media ID starts nothing.
        callback.onPlayFromMediaId("unknown", null);
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void transportControlsGoToTheCurrentPlayerAndLogOnlyInCarMode() {
        MediaSessionCompat.Callback callback = sessionCallback(application);
        BrandedApplication app = BrandedApplication.getContext();

        // With podcasts current, onPlay goes to PodcastService. Outside car mode, nothing is
        // logged to FirebaseAnalytics.
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        callback.onPlay();
        assertStarted(application, PodcastService.class, "ACTION_PLAYER_PLAY");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // Car mode makes Utility.isCarUiMode true. onPause with the live stream current and
        // playing then sends STOP to StreamService and logs one event with source "android auto".
        application.getSystemService(UiModeManager.class).enableCarMode(0);
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setPlaying(true);
        callback.onPause();
        assertStarted(application, StreamService.class, "ACTION_PLAYER_STOP");
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("android auto"));

        // Stopping an idle player starts nothing.
        app.setPlaying(false);
        // onStop starts nothing when the current player isn't playing.
        callback.onStop();
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void customActionsJumpThePodcast() {
        MediaSessionCompat.Callback callback = sessionCallback(application);
        // The jumps go to PodcastService even though the current player is still LISTENLIVE, the
        // default.
        callback.onCustomAction("jumpBack30", null);
        assertStarted(application, PodcastService.class, "ACTION_PLAYER_BACKWARD");
        callback.onCustomAction("jumpForward30", null);
        assertStarted(application, PodcastService.class, "ACTION_PLAYER_FORWARD");
    }

    @Test
    public void mediaButtonsToggleAndStop() {
        MediaSessionCompat.Callback callback = sessionCallback(application);
        // PLAY_PAUSE on key down toggles by the playing flag: playing sends STOP, not playing
        // sends PLAY, and both count as handled (true).
        BrandedApplication.getContext().setPlaying(true);
        assertTrue(callback.onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN)));
        assertStarted(application, StreamService.class, "ACTION_PLAYER_STOP");

        BrandedApplication.getContext().setPlaying(false);
        assertTrue(callback.onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN)));
        assertStarted(application, StreamService.class, "ACTION_PLAYER_PLAY");

        // Key releases are left to default handling.
        assertFalse(callback.onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP)));
        assertNull(shadowOf(application).getNextStartedService());
    }

    /**
     * Wraps the KeyEvent in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, where
     * onMediaButtonEvent reads it.
     */
    private static Intent mediaButton(int keyCode, int action) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }
}
