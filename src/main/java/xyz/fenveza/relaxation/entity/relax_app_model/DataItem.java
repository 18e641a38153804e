/*
 * Gson model of a playlist. Its id and name feed Genre and Slide, and its videos become Genre's
 * posters. premium reads as false when the key is absent.
 */
package xyz.fenveza.relaxation.entity.relax_app_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One playlist of the playlists_v1 answer.
 */
public class DataItem {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("premium")
    private boolean premium;

    @SerializedName("videos")
    private List<VideoItem> videos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPremium() {
        return premium;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }
}
