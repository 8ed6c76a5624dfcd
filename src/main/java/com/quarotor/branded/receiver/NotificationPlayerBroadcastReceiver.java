/*
 * Turns the play and stop broadcasts from the player notification's button into foreground start
 * requests to StreamService with the matching play or stop action. Each one is also logged as a
 * "play" or "pause" analytics event with the source "lock screen". Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        // The match is on the exact action string, the same two strings showPlayerNotification in
        // AndroidAutoService puts on its button: stop while playing, play while stopped.
        if (intent.getAction().equals("com.quarotor.radiotexaslive.BROADCAST_PLAYER_STOP")) {
            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_STOP");
            // startForegroundService is used because this receiver can run while the app is in the
            // background, and from API 26 the service then has to call startForeground soon.
            ContextCompat.startForegroundService(context, stopIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.radiotexaslive.BROADCAST_PLAYER_PLAY")) {
            Intent playIntent = new Intent(context, StreamService.class);
            playIntent.setAction("com.quarotor.radiotexaslive.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
