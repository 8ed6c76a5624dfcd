package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the state that the services, receivers and Android Auto share: the current player, whether
 * each player plays, the one media session and the selected podcast.
 */
public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication context;

    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private boolean playing;
    private boolean podcastPlaying;
    private MediaSessionCompat mSession;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    /** Whether the live stream plays. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast with the selected URL, or null. */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null)
            return null;
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
