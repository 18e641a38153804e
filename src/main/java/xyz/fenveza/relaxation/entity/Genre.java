/*
 * A Parcelable row of posters, built from a server playlist or filled through setters, and carried
 * between screens in intents. The parcel holds id, title and the poster list in that order, and
 * the Parcel constructor reads them back in the same order. A change to one side must be matched
 * on the other.
 */
package xyz.fenveza.relaxation.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

import xyz.fenveza.relaxation.entity.relax_app_model.DataItem;
import xyz.fenveza.relaxation.entity.relax_app_model.VideoItem;

/**
 * A row of posters: a playlist, or the user's own list.
 */
public class Genre implements Parcelable {

    private int id;
    private String title;
    /**
     * Starts as an empty list, so a Genre made with the no-argument constructor can take posters
     * straight away.
     */
    private List<Poster> posters = new ArrayList<>();

    public Genre() {
    }

    public Genre(DataItem playlist, ArrayMap<Integer, Long> positions) {
        id = playlist.getId();
        title = playlist.getName();
        // Each video of the playlist becomes one Poster, in the order the server sent them.
        for (VideoItem video : playlist.getVideos()) {
            posters.add(new Poster(video));
        }
    }

    protected Genre(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // createTypedArrayList builds a new list that replaces the empty default.
        posters = in.createTypedArrayList(Poster.CREATOR);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Poster> getPosters() {
        return posters;
    }

    public void setPosters(List<Poster> posters) {
        this.posters = posters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        // writeTypedList writes each Poster through that Poster's own writeToParcel.
        dest.writeTypedList(posters);
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
