/*
 * Turns live-stream, podcast and podcast-player events into Firebase Analytics events, each with a
 * Bundle of string params, through one lazily built instance. getInstance keeps the application
 * context rather than the caller's. Each track method builds its Bundle, with podcast events
 * starting from podcastParams, and logs it under a fixed event name. For player events the name is
 * the enum constant's name in lower case.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/** Sends the app's player events to Firebase Analytics. */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so two first callers can't build two instances. After the first call, the
     * Context passed in is ignored.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null)
            instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    /** A play or pause of the live stream, with where it came from ("lock screen", "android auto"). */
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    /**
     * The label is added only when non-null, so the event then has just action, podcast_id and
     * podcast_title.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        if (label != null)
            params.putString("label", label);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // AUDIO_PLAYBACK is logged as "audio_playback" and AUDIO_PAUSE as "audio_pause".
        firebaseAnalytics.logEvent(event.name().toLowerCase(), params);
    }

    /**
     * The podcast must not be null: both podcast events call its getters here without a check.
     */
    private Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
