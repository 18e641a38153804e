/*
 * Gson target for the favourites answer, which nests the video list at favorites.videos. Each
 * VideoFav can become a Poster.
 */
package xyz.fenveza.relaxation.entity.relax_app_model.favorites;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoritesResponse {

    @SerializedName("favorites")
    private Favorites favorites;

    public Favorites getFavorites() {
        return favorites;
    }

    /**
     * Declared static so that Gson can create it without an outer instance.
     */
    public static class Favorites {

        @SerializedName("videos")
        private List<VideoFav> videos;

        public List<VideoFav> getVideos() {
            return videos;
        }
    }
}
