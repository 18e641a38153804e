/*
 * Gson target for the playlist answer. The "data" array becomes the list of DataItem playlists.
 */
package xyz.fenveza.relaxation.entity.relax_app_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoPlayListResponse {

    @SerializedName("data")
    private List<DataItem> data;

    public List<DataItem> getData() {
        return data;
    }
}
