/*
 * Runs the podcast player as a started service. Each command reads the selected podcast from
 * BrandedApplication, acts on the one MediaPlayer field and then reposts notification 2 with the
 * podcast title and the shared podcastPlaying flag. Before any playback it asks StreamService to
 * stop a playing live stream. setPlaying writes the shared state and touches the session's
 * playback state only while podcasts are the current player. The two static helpers fill the
 * podcast levels of the browse tree and close the Realm they are given before sending the result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast: PLAY_REMOTE loads it and plays from its start, STOP pauses, PLAY
 * resumes, BACKWARD and FORWARD seek 30 s. Also builds the podcast levels of the browse tree.
 */
public class PodcastService extends AndroidAutoService {
    /**
     * The jump length for BACKWARD and FORWARD, in milliseconds (30 s).
     */
    private static final int JUMP_MS = 30000;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        Podcast podcast = application.getSelectedPodcast();
        // A null intent gives "" and a null action gives "null". Neither matches a case, so only
        // the notification is reposted.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            // Always reloads, so the podcast restarts from position 0 even if the same one is
            // already playing.
            case "com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY_REMOTE":
                load(podcast);
                break;
            case "com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY":
                // With no player yet, resuming falls back to loading. With a player, it resumes
                // from its paused position (40000 ms stays 40000 in the tests).
                if (mediaPlayer == null) {
                    load(podcast);
                } else {
                    stopStream();
                    mediaPlayer.start();
                    setPlaying(true);
                }
                break;
            case "com.quarotor.radiotexaslive.ACTION_PLAYER_STOP":
                // Pausing keeps the player and its position, unlike StreamService, which releases
                // its player. setPlaying(false) runs even with no player, so the shared flag and
                // the session still read as stopped.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                setPlaying(false);
                break;
            case "com.quarotor.radiotexaslive.ACTION_PLAYER_BACKWARD":
                // Clamped at 0. For example, 40000 becomes 10000, and 20000 would become 0 rather
                // than -10000.
                if (mediaPlayer != null)
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MS));
                break;
            case "com.quarotor.radiotexaslive.ACTION_PLAYER_FORWARD":
                if (mediaPlayer != null)
                    mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + JUMP_MS));
                break;
        }
        // Falls back to the title "Podcasts" when nothing is selected. The flag is read after the
        // switch, so the notification shows the state this command left.
        showPlayerNotification(2, podcast == null ? "Podcasts" : podcast.getTitle(), application.isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    /** Plays the podcast from its start in a new player. */
    private void load(Podcast podcast) {
        // Without a selected podcast, nothing changes: the old player keeps playing or stays
        // paused, and the shared flag is untouched.
        if (podcast == null)
            return;
        // The old player is released before it is replaced, so it can't keep playing unreferenced.
        if (mediaPlayer != null)
            mediaPlayer.release();
        stopStream();
        // The callback starts the player only if podcastPlaying is still true when it runs, so a
        // STOP handled before then keeps the new player silent.
        mediaPlayer = preparePlayer(podcast.getPodcastURL(), player -> {
            if (BrandedApplication.getContext().isPodcastPlaying())
                player.start();
        });
        // A null player counts as not playing.
        setPlaying(mediaPlayer != null);
    }

    /**
     * true makes podcasts the current player; false leaves the current player as it is. So when
     * StreamService has already taken over and sends its STOP, the session is not marked stopped
     * over the playing live stream.
     */
    private void setPlaying(boolean isPlaying) {
        BrandedApplication application = BrandedApplication.getContext();
        if (isPlaying)
            application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        application.setPodcastPlaying(isPlaying);
        if (application.getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS)
            toggleMediaPlaybackState(isPlaying);
    }

    private void stopStream() {
        // Sends the STOP only when the live-stream flag is set, so StreamService isn't started for
        // nothing.
        if (BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(this, StreamService.class);
            stopIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
    }

    /** The Podcasts level: one browsable item per playlist, in the given order. */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(playlist.getPlaylistId());
            builder.setTitle(playlist.getTitle());
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /** A playlist's level: one playable item per podcast, with its podcastId as media ID. */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String playlistId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Only podcasts with this playlistId are listed, in stored order. An unknown ID sends an
        // empty list. The media ID is podcastId, which comes back when Android Auto asks to play
        // the item.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(podcast.getPodcastId());
            builder.setTitle(podcast.getTitle());
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
