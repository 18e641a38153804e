/*
 * Gson model of one favourite video, holding the fields Poster reads: id, name and description.
 */
package xyz.fenveza.relaxation.entity.relax_app_model.favorites;

import com.google.gson.annotations.SerializedName;

public class VideoFav {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
