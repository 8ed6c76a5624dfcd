/*
 * A Realm-stored playlist. Its playlistId becomes a browsable media ID in the Android Auto tree
 * and is matched against Podcast.playlistId to list its episodes.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A stored podcast playlist; its podcasts carry its playlistId. */
public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
