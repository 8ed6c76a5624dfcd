/*
 * Runs the live stream as a started service. Each command acts on the one MediaPlayer field and
 * then reposts notification 1, titled "Listen Live", with the shared playing flag from
 * BrandedApplication. play makes the live stream the current player, asks PodcastService to stop a
 * playing podcast and prepares the stream URL from resources. stop releases the player, so the
 * next play prepares a fresh one.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/** Plays the live stream: PLAY starts it, STOP stops it. */
public class StreamService extends AndroidAutoService {
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action only reposts the notification.
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY".equals(action))
            play();
        else if ("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP".equals(action))
            stop();
        showPlayerNotification(1, "Listen Live", BrandedApplication.getContext().isPlaying(), NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void play() {
        BrandedApplication application = BrandedApplication.getContext();
        application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // The current player is switched before this early return. So a repeated PLAY while a
        // player exists still makes the live stream current but prepares nothing.
        if (mediaPlayer != null)
            return;
        if (application.isPodcastPlaying()) {
            Intent stopIntent = new Intent(this, PodcastService.class);
            stopIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
        // The player starts as soon as it is prepared.
        mediaPlayer = preparePlayer(getString(R.string.stream_url), MediaPlayer::start);
        // A failed prepare leaves the playing flag and the session unchanged.
        if (mediaPlayer == null)
            return;
        application.setPlaying(true);
        toggleMediaPlaybackState(true);
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
        // The session is touched only while the live stream is current. So a STOP sent by
        // PodcastService, which has already made podcasts current, doesn't mark the playing
        // podcast as stopped.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE)
            toggleMediaPlaybackState(false);
    }
}
