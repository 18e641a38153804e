/*
 * Drives the home RecyclerView from a list of Data rows, each mapped by getItemViewType to one of
 * the row layouts. Header, slides and channels rows are filled by hand. Each genre row gets its
 * own horizontal RecyclerView with a new PosterAdapter on every bind. Tapping a poster opens
 * MovieActivity with the genre and its posters as extras. A long press in the user's own list only
 * reports the poster id to OnDeleteListener and does not change the list itself.
 */
package xyz.fenveza.relaxation.ui.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.entity.Channel;
import xyz.fenveza.relaxation.entity.Data;
import xyz.fenveza.relaxation.entity.Genre;
import xyz.fenveza.relaxation.entity.Poster;
import xyz.fenveza.relaxation.entity.Slide;
import xyz.fenveza.relaxation.ui.activities.MovieActivity;

/**
 * The rows of the home screen: the header, the slides, the channels, one row of posters per genre,
 * and the ad rows (5 and 6), which stay plain placeholders. A Data holding nothing is an empty row.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * No row uses 3. Values 0, 5 and 6 must match the viewType values that the code building the
     * Data rows sets.
     */
    private static final int HEADER = 0, SLIDES = 1, CHANNELS = 2, GENRE = 4, AD_FACEBOOK = 5, AD_ADMOB = 6, EMPTY = 7;
    /** The id of the user's own list, whose posters a long press removes. */
    private static final int MY_LIST_ID = -2;

    /**
     * These are static and shared by every HomeAdapter. The header shows whatever values they hold
     * when it binds, so they must be set before the header row is bound.
     */
    public static int videoCount;
    public static int hourCount;

    private final List<Data> dataList;
    private final Activity activity;
    /**
     * Until a listener is set, a long press in the user's list only consumes the event.
     */
    private OnDeleteListener onDeleteListener;

    public HomeAdapter(List<Data> dataList, Activity activity) {
        this.dataList = dataList;
        this.activity = activity;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    @Override
    public int getItemViewType(int position) {
        Data data = dataList.get(position);
        // Only these three types come from the stored viewType. Every other row, including one
        // left at -1, is judged by its contents in the order slides, channels, genre. For example,
        // a Data holding both slides and a genre shows as SLIDES.
        if (data.getViewType() == HEADER || data.getViewType() == AD_FACEBOOK || data.getViewType() == AD_ADMOB) {
            return data.getViewType();
        }
        if (data.getSlides() != null) return SLIDES;
        if (data.getChannels() != null) return CHANNELS;
        if (data.getGenre() != null) return GENRE;
        // A Data holding nothing gets a plain View with no content.
        return EMPTY;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Slides and channels share one titled-row layout, and both ad types share one placeholder
        // layout.
        switch (viewType) {
            case HEADER: view = inflater.inflate(R.layout.item_header, parent, false); break;
            case SLIDES:
            case CHANNELS: view = inflater.inflate(R.layout.item_titles, parent, false); break;
            case GENRE: view = inflater.inflate(R.layout.item_genre, parent, false); break;
            case AD_FACEBOOK:
            case AD_ADMOB: view = inflater.inflate(R.layout.item_ad, parent, false); break;
            default: view = new View(parent.getContext());
        }
        // An empty anonymous subclass is used because ViewHolder is abstract. Binding looks up
        // child views through itemView each time.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Data data = dataList.get(position);
        View view = holder.itemView;
        // The type is computed again from the Data, which matches the type used at creation as
        // long as the row has not changed in between.
        switch (getItemViewType(position)) {
            // The header layout's root is the TextView itself. The string gets the video count and
            // then the hour count as format arguments.
            case HEADER:
                ((TextView) view).setText(activity.getString(R.string.home_header, videoCount, hourCount));
                break;
            case SLIDES: {
                List<String> titles = new ArrayList<>();
                // Only the titles are shown here; the slides' ids are not used.
                for (Slide slide : data.getSlides()) titles.add(slide.getTitle());
                bindTitles(view, R.string.slides, titles);
                break;
            }
            case CHANNELS: {
                List<String> titles = new ArrayList<>();
                for (Channel channel : data.getChannels()) titles.add(channel.getTitle());
                bindTitles(view, R.string.channels, titles);
                break;
            }
            case GENRE: {
                ((TextView) view.findViewById(R.id.text_view_row_title)).setText(data.getGenre().getTitle());
                RecyclerView posters = view.findViewById(R.id.recycler_view_posters);
                // A new layout manager and adapter are made on each bind, so a recycled row starts
                // again at its first poster.
                posters.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                PosterAdapter adapter = new PosterAdapter(data.getGenre());
                posters.setAdapter(adapter);
                // A copy is submitted because ListAdapter diffs by list identity. Later changes to
                // the Genre's own list show only when the row is bound again.
                adapter.submitList(new ArrayList<>(data.getGenre().getPosters()));
                break;
            }
            default:
        }
    }

    private void bindTitles(View view, int title, List<String> titles) {
        ((TextView) view.findViewById(R.id.text_view_row_title)).setText(title);
        LinearLayout items = view.findViewById(R.id.linear_layout_row_items);
        // Removes the cards left from a previous bind of this recycled view before adding the new
        // ones.
        items.removeAllViews();
        for (String text : titles) {
            // Inflated with the row as parent but not attached, so the card gets the row's layout
            // params. addView attaches it afterwards.
            TextView item = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_card, items, false);
            item.setText(text);
            items.addView(item);
        }
    }

    /**
     * Declared as an inner class so the poster handlers can use the outer activity and
     * onDeleteListener.
     */
    private class PosterAdapter extends ListAdapter<Poster, RecyclerView.ViewHolder> {
        private final Genre genre;

        PosterAdapter(Genre genre) {
            super(new PosterDiffCallback());
            this.genre = genre;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Poster poster = getItem(position);
            ((TextView) holder.itemView).setText(poster.getTitle());
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(activity, MovieActivity.class);
                // The poster id goes as an int extra, and the genre and poster go as Parcelables,
                // so the receiving screen gets the tapped video and its row.
                intent.putExtra("video_details_for_request", poster.getId());
                intent.putExtra("genre", genre);
                intent.putExtra("poster", poster);
                // putParcelableArrayListExtra needs an ArrayList, so the posters are copied into
                // one.
                intent.putParcelableArrayListExtra("all_category_video", new ArrayList<>(genre.getPosters()));
                activity.startActivity(intent);
            });
            // Cards in other rows get null, which also clears a handler left on a recycled card.
            // Returning true consumes the long press, so no click follows it.
            holder.itemView.setOnLongClickListener(genre.getId() != MY_LIST_ID ? null : v -> {
                if (onDeleteListener != null) onDeleteListener.onItemDelete(poster.getId());
                return true;
            });
        }
    }
}
