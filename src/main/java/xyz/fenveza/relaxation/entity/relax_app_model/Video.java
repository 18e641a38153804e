/*
 * Holds the display and playback metadata of one video. A Video is built through the constructor,
 * through VideoBuilder, or from a Parcel written by writeToParcel. Identity rests on id alone,
 * because equals and hashCode read only that field. Static helpers keep a map from video id to
 * playback position as one JSON string under "VIDEO_POS" in the default shared preferences.
 * storeCurrentPosition and removePosition each load the whole map, change one entry and write the
 * whole map back.
 */
package xyz.fenveza.relaxation.entity.relax_app_model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Video model class. Contains all required metadata for video playback and display in Android UX.
 */

public final class Video implements Parcelable{

    /**
     * Sole key for equals and hashCode; its last three decimal digits also decide isFree.
     */
    public final long id;

    public final String category;
    public final String title;

    /**
     * description, videoUrl and bgImageUrl are not final, so unlike the other fields they can be
     * changed after construction.
     */
    public String description;
    public String videoUrl;
    public String bgImageUrl;
    public final String cardImageUrl;
    public final String studio;

    public final long duration;


    public boolean isClosed() {
        // isOpen returns true unconditionally, so this returns false for every video.
        return !isOpen();
    }

    public boolean isFree() {
        // Free when the decimal id ends in 001. Id 2001 gives 2001 % 1000 = 1 and is free, while
        // 2002 is not. A negative id gives a negative or zero remainder and is never free.
        return id % 1000 == 1;
    }

    public boolean isOpen() {
        return true;
    }

    public Video(long id, String category, String title, String description, String videoUrl,
                 String bgImageUrl, String cardImageUrl, String studio, long duration) {
        this.id = id;
        this.category = category;
        this.title = title;
        this.description = description;
        this.videoUrl = videoUrl;
        this.bgImageUrl = bgImageUrl;
        this.cardImageUrl = cardImageUrl;
        this.studio = studio;
        this.duration = duration;
    }

    /**
     * Setters may be called in any order; any field left unset is null or 0 in the built Video.
     */
    public static class VideoBuilder {

        public VideoBuilder id(long id) {
            this.id = id;
            return this;
        }

        public VideoBuilder category(String category) {
            this.category = category;
            return this;
        }

        public VideoBuilder title(String title) {
            this.title = title;
            return this;
        }

        public VideoBuilder description(String description) {
            this.desc = description;
            return this;
        }

        public VideoBuilder videoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
            return this;
        }

        public VideoBuilder bgImageUrl(String bgImageUrl) {
            this.bgImageUrl = bgImageUrl;
            return this;
        }

        public VideoBuilder cardImageUrl(String cardImageUrl) {
            this.cardImageUrl = cardImageUrl;
            return this;
        }

        public VideoBuilder studio(String studio) {
            this.studio = studio;
            return this;
        }

        public VideoBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        private long id;
        private String category;
        private String title;
        private String desc;
        private String videoUrl;
        private String bgImageUrl;
        private String cardImageUrl;
        private String studio;
        private long duration;

        public Video build() {
            return new Video(id, category, title, desc, videoUrl,
                    bgImageUrl, cardImageUrl, studio, duration);
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including bgImageUrl and
     * cardImageUrl before videoUrl. Changing one side without the other shifts every later string.
     */
    protected Video(Parcel in) {
        id = in.readLong();
        category = in.readString();
        title = in.readString();
        description = in.readString();
        bgImageUrl = in.readString();
        cardImageUrl = in.readString();
        videoUrl = in.readString();
        studio = in.readString();
        duration = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Video && id == ((Video)o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves; for example, id 5
        // gives 5. Ids that are equal under equals always hash equally.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(category);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(bgImageUrl);
        dest.writeString(cardImageUrl);
        dest.writeString(videoUrl);
        dest.writeString(studio);
        dest.writeLong(duration);
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public String toString() {
        return "Video{" +
                "id=" + id +
                ", category='" + category + "'" +
                ", title='" + title + "'" +
                ", videoUrl='" + videoUrl + "'" +
                ", bgImageUrl='" + bgImageUrl + "'" +
                ", cardImageUrl='" + cardImageUrl + "'" +
                ", studio='" + studio + "'" +
                ", duration='" + duration + "'" +
                '}';
    }

    /**
     * A null context, or a missing or empty "VIDEO_POS", yields a new empty map because Gson
     * returns null for empty input. Callers can therefore change the result without a null check.
     */
    public static ArrayMap<Integer, Long> getVideoPos(Context context) {
        if (context == null)
            return new ArrayMap<>();
        ArrayMap<Integer, Long> res;
        String videoPosition = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString("VIDEO_POS", "");
        // The TypeToken keeps the Integer and Long generic types, so the JSON's string keys come
        // back as Integer keys rather than strings.
        res = new Gson().fromJson(videoPosition, new TypeToken<ArrayMap<Integer, Long>>(){}.getType());
        if (res == null)
            res = new ArrayMap<>();
        return res;
    }

    public static void storeCurrentPosition(Context context, int id, long currentPosition) {
        ArrayMap<Integer, Long> ret = getVideoPos(context);
        // Replaces any earlier position stored for this id.
        ret.put(id, currentPosition);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so a following getVideoPos already sees the new value.
        preferences.edit().putString("VIDEO_POS", new Gson().toJson(ret, new TypeToken<ArrayMap<Integer, Long>>(){}.getType())).commit();
    }

    public static void removePosition(Context context, int id) {
        ArrayMap<Integer, Long> ret = getVideoPos(context);
        // Removes the entry keyed by this id; when the id is absent the map is unchanged but is
        // still written back.
        ret.remove(Integer.valueOf(id));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("VIDEO_POS", new Gson().toJson(ret, new TypeToken<ArrayMap<Integer, Long>>(){}.getType())).commit();
    }
}
