/*
 * A Realm-stored podcast episode. BrandedApplication looks it up by podcastURL and PodcastService
 * plays that URL. The browse tree uses podcastId as the playable media ID, and playlistId ties the
 * episode to a PodcastPlaylist.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A stored podcast episode of a playlist. */
public class Podcast extends RealmObject {
    private String podcastId;
    private String podcastURL;
    private String title;
    private String playlistId;

    /**
     * Realm needs a public no-argument constructor to build stored objects.
     */
    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
