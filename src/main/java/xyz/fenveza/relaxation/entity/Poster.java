/*
 * A card-sized form of a video (id, title, description) built from either a playlist video or a
 * favourite, so both sources share one display and parcel form. It travels inside Genre parcels
 * and also as an intent extra on its own.
 */
package xyz.fenveza.relaxation.entity;

import android.os.Parcel;
import android.os.Parcelable;

import xyz.fenveza.relaxation.entity.relax_app_model.VideoItem;
import xyz.fenveza.relaxation.entity.relax_app_model.favorites.VideoFav;

/**
 * A video as one card of a row.
 */
public class Poster implements Parcelable {

    private int id;
    private String title;
    private String description;

    public Poster(VideoFav fav) {
        this(fav.getId(), fav.getName(), fav.getDescription());
    }

    public Poster(VideoItem video) {
        this(video.getId(), video.getName(), video.getDescription());
    }

    /**
     * Both public constructors lead here, so a field added to the card needs only one assignment.
     */
    private Poster(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    protected Poster(Parcel in) {
        // Java evaluates arguments left to right, so these reads match the write order: id, title,
        // description.
        this(in.readInt(), in.readString(), in.readString());
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Creator<Poster> CREATOR = new Creator<Poster>() {
        @Override
        public Poster createFromParcel(Parcel in) {
            return new Poster(in);
        }

        @Override
        public Poster[] newArray(int size) {
            return new Poster[size];
        }
    };
}
