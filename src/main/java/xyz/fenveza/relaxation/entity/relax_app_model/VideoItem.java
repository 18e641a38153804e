/*
 * Gson model of one video. Poster keeps only the id, name and description, so duration is reached
 * only through getDuration. Missing numbers default to 0 and missing strings to null.
 */
package xyz.fenveza.relaxation.entity.relax_app_model;

import com.google.gson.annotations.SerializedName;

/**
 * One video of a playlist; duration is in seconds.
 */
public class VideoItem {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("duration")
    private int duration;

    @SerializedName("description")
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }
}
