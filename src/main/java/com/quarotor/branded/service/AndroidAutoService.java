/*
 * Exposes the app to media browsers such as Android Auto. It builds a browse tree from Realm
 * (Listen Live, plus a Podcasts folder when playlists exist) and routes transport controls and
 * media buttons from the media session to StreamService or PodcastService as intent actions. The
 * MediaSessionCompat is created once and stored in BrandedApplication, so later instances reuse
 * it, and its token is given to the browser service during onCreate. Play and pause decisions read
 * application-wide state kept in BrandedApplication: the current player type, the playing flags
 * and the selected podcast. Protected helpers publish playback state, prepare a MediaPlayer
 * asynchronously and show a foreground player notification.
 */
package com.quarotor.branded.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate has to run before any helper that touches mSession, because the session is only
 * assigned in setupMediaSession.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * Media ids of the browse tree. ROOT is returned from onGetRoot, PODCASTS is the browsable
     * folder and LISTEN_LIVE is the playable stream item. Any other id reaching onLoadChildren is
     * passed on as a parent id to PodcastService, and any other id reaching playAndroidAuto is
     * looked up as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    /**
     * Matched by exact string in onCustomAction, which only forwards them to PodcastService as its
     * forward and backward actions.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * Either a newly built session or the one already held by BrandedApplication; it is read again
     * by toggleMediaPlaybackState.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;
    /**
     * Stays null if its constructor throws RemoteException, because that exception is only
     * printed.
     */
    protected MediaControllerCompat mController;

    @Override
    public void onCreate() {
        super.onCreate();

        // The session token is handed to the browser service inside this call, which is what lets
        // connecting browsers reach the session.
        setupMediaSession();
    }

    private void setupMediaSession() {

        // The media-button pending intent and receiver component are given to the session
        // constructor. Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call update the same
        // PendingIntent instead of adding another.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Reuse the application-wide media session if one already exists
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Indicate that the MediaSession handles callbacks from media buttons
        // and transport controls.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The session is made active so the system will route media buttons and transport controls
        // to it.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // The callback is set on every onCreate, even when the session was reused, so the newest
        // instance of this service is the one that handles the session's commands.
        mSession.setCallback(mMediaSessionCallback);
    }




    /**
     * Each command becomes an intent to one of the player services. Analytics are logged only when
     * Utility.isCarUiMode is true; outside car mode the command still runs but is not counted.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {

                @Override
                public void onPlay() {
                    super.onPlay();
                    System.out.println("PLAY");
                    resumeAndroidAuto();
                    if(Utility.isCarUiMode(AndroidAutoService.this))
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    System.out.println("PAUSE");
                    stopAndroidAuto();
                    if(Utility.isCarUiMode(AndroidAutoService.this))
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                }

                // Stop is handled exactly like pause: the player gets ACTION_PLAYER_STOP and the
                // event is logged as "pause".
                @Override
                public void onStop() {
                    super.onStop();
                    System.out.println("STOP");
                    stopAndroidAuto();
                    if(Utility.isCarUiMode(AndroidAutoService.this))
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    System.out.println("PLAY FROM MEDIA ID: " + mediaId);
                    playAndroidAuto(mediaId);
                    if(Utility.isCarUiMode(AndroidAutoService.this))
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                }

                // The query is ignored: this resumes whichever player is current, the same as
                // onPlay.
                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    System.out.println("PLAY FROM SEARCH");
                    resumeAndroidAuto();
                    if(Utility.isCarUiMode(AndroidAutoService.this))
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                }

                // Both jumps go to PodcastService whatever the current player type is; an
                // unrecognised action name does nothing.
                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);
                    if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                        Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                        intent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_BACKWARD");
                        ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                    } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                        Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                        intent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_FORWARD");
                        ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                    }
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (mSession != null) {
                        String intentAction = mediaButtonEvent.getAction();
                        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                                int keycode = event.getKeyCode();
                                if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                    // The choice depends on BrandedApplication.isPlaying(), the
                                    // flag stopAndroidAuto checks for the Listen Live player. Only
                                    // this toggle logs an event, with the source "lock screen";
                                    // the other three keys act without logging.
                                    if(BrandedApplication.getContext().isPlaying()) {
                                        stopAndroidAuto();
                                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                    }
                                    else {
                                        resumeAndroidAuto();
                                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                    }
                                    return true;
                                } else if (keycode == KeyEvent.KEYCODE_MEDIA_STOP) {
                                    stopAndroidAuto();
                                    return true;
                                } else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                    resumeAndroidAuto();
                                    return true;
                                } else if (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                    stopAndroidAuto();
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }
            };


    /**
     * The component named as the session's media-button receiver. It only stores the key event,
     * prints its action and calls abortBroadcast; it starts no playback itself, which is left to
     * the session callback's onMediaButtonEvent.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                System.out.println(event.getAction());
            } catch (Exception e) {

            }

            abortBroadcast();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets the same root id and no extras, so the tree always starts at
        // ROOT_MEDIA_ID.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Playlists are queried and sorted by title on every call, because the root needs them to
        // decide whether to show the Podcasts folder and the Podcasts branch lists them.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        // The root always holds the playable Listen Live item; Podcasts is added as browsable only
        // when at least one playlist exists. For example, zero playlists gives a single item.
        if (parentMediaId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
            listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveBuilder.setTitle("Listen Live");
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            if(playlists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            // realm is closed only in this branch. The other two branches pass realm and result to
            // PodcastService and neither close realm nor send the result here.
            realm.close();
            result.sendResult(mediaItems);
        } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);
        } else {
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, AndroidAutoService.this);
        }
    }

    /**
     * Listen Live starts the stream directly; any other id is looked up as Podcast.podcastId. The
     * podcast's URL is stored as the selected one, and PodcastService is sent
     * ACTION_PLAYER_PLAY_REMOTE only if getSelectedPodcast() is non-null afterwards. An unknown id
     * does nothing.
     */
    private void playAndroidAuto(String mediaId) {
        if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, playIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if(podcast != null) {
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    playIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, playIntent);
                }
            }
            // The podcast's URL string was read before this close, so the managed Podcast object
            // is not touched once the Realm is closed.
            realm.close();
        }
    }

    /**
     * PodcastService is resumed only when the current player is PODCASTS; any other value falls
     * back to the live stream.
     */
    private void resumeAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            playIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, playIntent);
        } else {
            Intent playIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, playIntent);
        }
    }

    /**
     * Only the current player is stopped, and only when its own playing flag is set. If nothing is
     * playing, or the type and flag disagree, no intent is sent, so a repeated pause starts no
     * service.
     */
    private void stopAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            stopIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, stopIntent);
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(AndroidAutoService.this, StreamService.class);
            stopIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, stopIntent);
        }
    }

    /**
     * Publishes a minimal state: position 0 and speed 1 in both cases, and exactly one allowed
     * action, stop while playing or play while stopped, so clients offer a single toggle. mSession
     * must already be set by onCreate.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat playbackstate;
        long actions;

        if (isPlaying) {
            // If playing, then we want to be able to stop
            actions = PlaybackStateCompat.ACTION_STOP;
            playbackstate = new PlaybackStateCompat.Builder().setActions(actions).setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    0L, 1F
            ).build();
        } else {
            // If stopped, then we want to be able to play
            actions = PlaybackStateCompat.ACTION_PLAY;
            playbackstate = new PlaybackStateCompat.Builder().setActions(actions).setState(
                    PlaybackStateCompat.STATE_STOPPED,
                    0L, 1F
            ).build();
        }

        mSession.setPlaybackState(playbackstate);
    }

    /** A player that prepares url in the background and then calls onPrepared; null when url can't be set. */
    protected MediaPlayer preparePlayer(String url, MediaPlayer.OnPreparedListener onPrepared) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // The player is released on failure so its native resources are freed, and the caller
            // gets null and must check for it.
            player.release();
            return null;
        }
        // The listener is attached before prepareAsync, so the prepared callback cannot fire
        // before anyone is listening.
        player.setOnPreparedListener(onPrepared);
        player.prepareAsync();
        // The player is not started here; starting it and releasing it are left to the caller.
        return player;
    }

    /**
     * Keeps the calling player service in the foreground with its notification (its own id, so the
     * other player's stays): the title and one button that broadcasts stop while playing, or play
     * while stopped, to the player's receiver.
     */
    protected void showPlayerNotification(int id, String title, boolean isPlaying, Class<? extends BroadcastReceiver> receiver) {
        // Notification channels exist only from API 26. Creating the same "player" channel id on
        // every call does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("player", "Player", NotificationManager.IMPORTANCE_LOW));
        }
        Intent buttonIntent = new Intent(this, receiver);
        buttonIntent.setAction(isPlaying ? "com.quarotor.radiotexaslive.BROADCAST_PLAYER_STOP" : "com.quarotor.radiotexaslive.BROADCAST_PLAYER_PLAY");
        // A PendingIntent is identified by its action, its component and request code 0, so the
        // stop and play buttons each map to one PendingIntent per receiver, updated in place.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground with the same id on each call replaces the notification content and
        // keeps the service in the foreground, which is the call a service started by
        // startForegroundService has to make.
        startForeground(id, new NotificationCompat.Builder(this, "player")
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .addAction(0, isPlaying ? "Stop" : "Play", buttonPendingIntent)
                .build());
    }
}
