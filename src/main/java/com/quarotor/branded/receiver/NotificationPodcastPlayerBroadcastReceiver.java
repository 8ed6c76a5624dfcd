/*
 * Forwards the same notification play and stop broadcasts as the stream receiver, but to
 * PodcastService, for the podcast currently selected in BrandedApplication. Each forwarded action
 * is logged twice: once as a podcast play or pause event, and once as a player event
 * (AUDIO_PLAYBACK or AUDIO_PAUSE) with the source "lock screen". When no podcast is selected, the
 * broadcast is dropped before the service is started, so nothing is played or logged.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        if (intent.getAction().equals("com.quarotor.radiotexaslive.BROADCAST_PLAYER_STOP")) {
            // Checked before starting the service because both analytics calls below pass the
            // selected podcast to the tracker. Returning here means this receiver never starts
            // PodcastService without a selection.
            if(BrandedApplication.getContext().getSelectedPodcast() == null)
                return;
            Intent stopIntent = new Intent(context, PodcastService.class);
            stopIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, stopIntent);
            // The null third argument leaves out whatever extra detail the podcast event takes;
            // only the action name and the podcast are reported.
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        } else if (intent.getAction().equals("com.quarotor.radiotexaslive.BROADCAST_PLAYER_PLAY")) {
            if(BrandedApplication.getContext().getSelectedPodcast() == null)
                return;
            Intent playIntent = new Intent(context, PodcastService.class);
            playIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);
            Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
    }
}
