/*
 * Builds the home screen's list of rows from a playlist response, showing a loading, list or error
 * layout as requests start and finish. onCreateView finds the views, wires refresh actions, starts
 * the favorites request and asks HomePresenter for all playlists; getAllPlayListData then turns
 * the response into Data rows. The adapter is only created in onActivityCreated, so the
 * row-building callbacks rely on it existing by the time results arrive. The favorites row
 * (my_genre_list), the ad counters and the "my_list" entry in Hawk are shared across loads, and
 * onResume compares that stored list with the current favorites to decide whether to reload.
 */
package xyz.fenveza.relaxation.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Provider.PrefManager;
import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.api.apiClient;
import xyz.fenveza.relaxation.api.apiRest;
import xyz.fenveza.relaxation.entity.Channel;
import xyz.fenveza.relaxation.entity.Data;
import xyz.fenveza.relaxation.entity.Genre;
import xyz.fenveza.relaxation.entity.Poster;
import xyz.fenveza.relaxation.entity.Slide;
import xyz.fenveza.relaxation.entity.relax_app_model.DataItem;
import xyz.fenveza.relaxation.entity.relax_app_model.Video;
import xyz.fenveza.relaxation.entity.relax_app_model.VideoItem;
import xyz.fenveza.relaxation.entity.relax_app_model.VideoPlayListResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.favorites.FavoritesResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.favorites.VideoFav;
import xyz.fenveza.relaxation.ui.Adapters.HomeAdapter;
import xyz.fenveza.relaxation.ui.Adapters.OnDeleteListener;
import xyz.fenveza.relaxation.ui.activities.MovieActivity;
import xyz.fenveza.relaxation.ui.presenters.AddToFavoritesRequest;
import xyz.fenveza.relaxation.ui.presenters.FavoritesRequest;
import xyz.fenveza.relaxation.ui.presenters.HomePresenter;
import xyz.fenveza.relaxation.ui.view.HomeView;

public class HomeFragment extends Fragment implements HomeView {

    private View view;

    private SwipeRefreshLayout swipe_refresh_layout_home_fragment;
    private LinearLayout linear_layout_load_home_fragment;
    private LinearLayout linear_layout_page_error_home_fragment;
    private RecyclerView recycler_view_home_fragment;
    private RelativeLayout relative_layout_load_more_home_fragment;
    private Button button_try_again;

    /**
     * Backing list handed to HomeAdapter; it is cleared and refilled in place on each load rather
     * than replaced, so the adapter keeps seeing the same list instance.
     */
    private final List<Data> dataList = new ArrayList<>();
    private HomeAdapter homeAdapter;
    private GridLayoutManager gridLayoutManager;
    private boolean tabletSize;
    /**
     * Number of genre rows between two native ad rows; overwritten from the ADMIN_NATIVE_LINES
     * preference in initViews.
     */
    private Integer lines_beetween_ads = 2;
    private Boolean native_ads_enabled = true;
    /**
     * Alternation state for the BOTH ad type: 0 means the next ad row gets view type 5, 1 means
     * view type 6.
     */
    private int type_ads = 0;
    private HomePresenter homePresenter;
    /**
     * Counts genre rows since the last ad; it is a field, so the count carries over from one load
     * to the next instead of restarting at zero.
     */
    private Integer item = 0;
    private PrefManager prefManager;
    /**
     * Synthetic favorites row with id -2, or null when the favorites request failed, returned
     * nothing or returned an empty video list.
     */
    private Genre my_genre_list;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // prefManager must exist before initViews, which reads the subscription and ad settings
        // through it.
        prefManager = new PrefManager(FacebookSdk.getApplicationContext());
        initViews();
        initActions();
        loadFavorites();
        homePresenter = new HomePresenter(this);

        // A negative stored device ID triggers device registration before the playlists are
        // requested.
        if (DeviceData.getDeviceID() < 0) {
            homePresenter.registerDevice();
        }
        showLoadingView();
        homePresenter.getAllVideoPlaylist();

        return view;
    }

    /**
     * Loads the combined home endpoint and builds rows in the order header, slides, channels,
     * actors, favorites, then one row per genre with ad rows interleaved; each section is added
     * only when its list is non-empty.
     */
    private void loadData() {

        showLoadingView();
        apiRest apiService = apiClient
                .getClient()
                .create(apiRest.class);
        Call<Data> call = apiService.homeData();
        call.enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                // FormatData receives the response before the success check, so it also sees
                // unsuccessful responses.
                apiClient.FormatData(getActivity(), response);
                if (response.isSuccessful()) {
                    dataList.clear();
                    // Every rebuild starts with a view-type-0 row, which the adapter draws first.
                    dataList.add(new Data().setViewType(0));

                    if (response.body().getSlides().size() > 0) {
                        Data data = new Data();
                        data.setSlides(response.body().getSlides());
                        dataList.add(data);
                    }
                    if (response.body().getChannels().size() > 0) {
                        Data data = new Data();
                        data.setChannels(response.body().getChannels());
                        dataList.add(data);
                    }
                    if (response.body().getActors().size() > 0) {
                        Data data = new Data();
                        data.setActors(response.body().getActors());
                        dataList.add(data);
                    }
                    if (response.body().getGenres().size() > 0) {
                        // The favorites row is placed ahead of the server genres, but only when at
                        // least one server genre exists.
                        if (my_genre_list != null) {
                            Data data = new Data();
                            data.setGenre(my_genre_list);
                            dataList.add(data);
                        }
                        for (int i = 0; i < response.body().getGenres().size(); i++) {
                            Data data = new Data();
                            data.setGenre(response.body().getGenres().get(i));
                            dataList.add(data);
                            if (native_ads_enabled) {
                                item++;
                                // With lines_beetween_ads = 2, genres G1, G2, G3, G4 become G1,
                                // G2, ad, G3, G4, ad.
                                if (item == lines_beetween_ads) {
                                    item = 0;
                                    if (prefManager.getString("ADMIN_NATIVE_TYPE").equals("FACEBOOK")) {
                                        dataList.add(new Data().setViewType(5));
                                    } else if (prefManager.getString("ADMIN_NATIVE_TYPE").equals("ADMOB")) {
                                        dataList.add(new Data().setViewType(6));
                                    } else if (prefManager.getString("ADMIN_NATIVE_TYPE").equals("BOTH")) {
                                        // Under BOTH, successive ad rows alternate between types 5
                                        // and 6 because type_ads flips after each insert.
                                        if (type_ads == 0) {
                                            dataList.add(new Data().setViewType(5));
                                            type_ads = 1;
                                        } else if (type_ads == 1) {
                                            dataList.add(new Data().setViewType(6));
                                            type_ads = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    showListView();
                    homeAdapter.notifyDataSetChanged();
                } else {
                    showErrorView();
                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                showErrorView();
            }
        });
    }

    /**
     * Exactly one of the loading, error and list layouts is visible at a time; each show method
     * sets all three.
     */
    private void showLoadingView() {
        linear_layout_load_home_fragment.setVisibility(View.VISIBLE);
        linear_layout_page_error_home_fragment.setVisibility(View.GONE);
        recycler_view_home_fragment.setVisibility(View.GONE);
    }

    private void showListView() {
        linear_layout_load_home_fragment.setVisibility(View.GONE);
        linear_layout_page_error_home_fragment.setVisibility(View.GONE);
        recycler_view_home_fragment.setVisibility(View.VISIBLE);
    }

    private void showErrorView() {
        linear_layout_load_home_fragment.setVisibility(View.GONE);
        linear_layout_page_error_home_fragment.setVisibility(View.VISIBLE);
        recycler_view_home_fragment.setVisibility(View.GONE);
    }

    private void initActions() {
        swipe_refresh_layout_home_fragment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFavorites();
                showLoadingView();
                homePresenter.getAllVideoPlaylist();
                // The swipe spinner is stopped at once; progress is shown by the loading layout
                // that showLoadingView makes visible.
                swipe_refresh_layout_home_fragment.setRefreshing(false);
            }
        });
        // Retry repeats the refresh steps; the delete listener also triggers this by calling
        // callOnClick on the button.
        button_try_again.setOnClickListener(v -> {
            loadFavorites();
            showLoadingView();
            homePresenter.getAllVideoPlaylist();
        });
    }

    public boolean checkSUBSCRIBED() {
        // Exact, case-sensitive match against "TRUE"; any other stored value counts as not
        // subscribed.
        return prefManager.getString("SUBSCRIBED").equals("TRUE");
    }

    private void initViews() {
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Subscribers and the isFire case get no native ads; when ADMIN_NATIVE_TYPE is "FALSE"
        // neither branch runs and the field keeps its default of true.
        if (checkSUBSCRIBED() || MyApplication.isFire()) {
            native_ads_enabled = false;
        } else if (!prefManager.getString("ADMIN_NATIVE_TYPE").equals("FALSE")) {
            native_ads_enabled = true;
            // ADMIN_NATIVE_LINES must hold a decimal integer, otherwise parseInt throws
            // NumberFormatException and view setup stops.
            lines_beetween_ads = Integer.parseInt(prefManager.getString("ADMIN_NATIVE_LINES"));
        }
        swipe_refresh_layout_home_fragment = view.findViewById(R.id.swipe_refresh_layout_home_fragment);
        linear_layout_load_home_fragment = view.findViewById(R.id.linear_layout_load_home_fragment);
        linear_layout_page_error_home_fragment = view.findViewById(R.id.linear_layout_page_error_home_fragment);
        recycler_view_home_fragment = view.findViewById(R.id.recycler_view_home_fragment);
        relative_layout_load_more_home_fragment = view.findViewById(R.id.relative_layout_load_more_home_fragment);
        button_try_again = view.findViewById(R.id.button_try_again);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single-column vertical grid, so each Data row spans the full width.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        recycler_view_home_fragment.setHasFixedSize(true);
        recycler_view_home_fragment.setLayoutManager(gridLayoutManager);

        homeAdapter = new HomeAdapter(dataList, getActivity());
        recycler_view_home_fragment.setAdapter(homeAdapter);
        homeAdapter.setOnDeleteListener(mOnDeleteFavoriteItemListener);
        // Clears the stored favorites snapshot, so the first onResume comparison does not use an
        // old list.
        Hawk.delete("my_list");
    }

    private void loadFavorites() {
        String user_id = prefManager.getString("ID_USER");

        new FavoritesRequest(this, new FavoritesRequest.RequestListener<FavoritesResponse>() {
            @Override
            public void onResponse(Response<FavoritesResponse> response) {
                // A missing body or missing favorites object clears the row, so a later rebuild
                // shows no favorites row.
                if (response.body() != null && response.body().getFavorites() != null) {
                    my_genre_list = new Genre();
                    my_genre_list.setId(-2);
                    my_genre_list.setTitle(getString(R.string.my_list));
                    List<Poster> poster = new ArrayList<>();
                    for (VideoFav fav : response.body().getFavorites().getVideos()) {
                        poster.add(new Poster(fav));
                    }
                    my_genre_list.setPosters(poster);
                    // An empty favorites list is stored in Hawk and the row is dropped, so no
                    // empty "my list" row appears.
                    if (my_genre_list.getPosters().isEmpty()) {
                        Hawk.put("my_list", my_genre_list.getPosters());
                        my_genre_list = null;
                    }
                } else {
                    my_genre_list = null;
                }
            }

            @Override
            public void onFailure(String error) {
                // getActivity() can be null if the fragment is detached when the failure arrives.
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        }).getFavorites(user_id);
    }

    private final OnDeleteListener mOnDeleteFavoriteItemListener = new OnDeleteListener() {
        @Override
        public void onItemDelete(int contentId) {
            // The user ID is read when the delete happens, not when the listener is created.
            final String user_id = prefManager.getString("ID_USER");

            new AddToFavoritesRequest(HomeFragment.this, new AddToFavoritesRequest.RequestListener<VideoPlayListResponse>() {
                @Override
                public void onResponse(Response<VideoPlayListResponse> response) {
                    // Any response, successful or not, reloads favorites and playlists through the
                    // retry button, so the removed item disappears from the rebuilt rows.
                    button_try_again.callOnClick();
                }

                @Override
                public void onFailure(String error) {
                }
            }).setFavorites(user_id, String.valueOf(contentId));
        }
    };

    @Override
    public void onResume() {
        // Reloads only when the stored list differs from the current favorites: a different size,
        // or any position whose poster IDs differ, for example stored IDs [4, 7] against current
        // [7, 4].
        if (my_genre_list != null && Hawk.get("my_list") != null) {
            List<Poster> myList = Hawk.get("my_list");
            boolean need_refresh = false;
            if (myList.size() != my_genre_list.getPosters().size()) {
                need_refresh = true;
            } else {
                for (int i = 0; i < my_genre_list.getPosters().size(); i++) {
                    if (!Objects.equals(myList.get(i).getId(), my_genre_list.getPosters().get(i).getId()))
                        need_refresh = true;
                }
            }
            if (need_refresh) {
                loadFavorites();
                homePresenter.getAllVideoPlaylist();
            }
        } else {
            // With no favorites row, a non-empty stored list means favorites now exist that are
            // not shown, so both requests are repeated.
            List<Poster> list = Hawk.get("my_list");
            if (list == null) {
                list = new ArrayList<>();
            }
            if (list.size() > 0) {
                loadFavorites();
                homePresenter.getAllVideoPlaylist();
            }
        }
        super.onResume();
    }

    @Override
    public void getAllPlayListData(VideoPlayListResponse videoPlayListResponse) {
        dataList.clear();

        // Ad eligibility is recomputed on each rebuild from subscription and isFire alone, without
        // looking at ADMIN_NATIVE_TYPE.
        native_ads_enabled = !checkSUBSCRIBED() && !MyApplication.isFire();
        Video.getVideoPos(getActivity());
        if (videoPlayListResponse.getData() != null) {
            // Counts each video ID once across all playlists: A = {1: 600, 2: 900} and B = {2:
            // 900, 3: 300} give videoCount 3 and totalDuration 1800.
            final Set<Integer> videoIds = new HashSet<>();
            int totalDuration = 0;
            for (DataItem dataItem : videoPlayListResponse.getData()) {
                for (VideoItem videoItem : dataItem.getVideos()) {
                    if (!videoIds.contains(videoItem.getId())) {
                        videoIds.add(videoItem.getId());
                        totalDuration += videoItem.getDuration();
                    }
                }
            }
            HomeAdapter.videoCount = videoIds.size();
            // Multiplies by about 1/3600 and truncates toward zero, so 7300 becomes 2 and anything
            // below 3600 becomes 0.
            HomeAdapter.hourCount = (int) (totalDuration * 0.000277777778);
            dataList.add(new Data().setViewType(0));

            if (videoPlayListResponse.getData().size() > 0) {
                Data data = new Data();
                List<Slide> slides = new ArrayList<>();
                for (int i = 0; i < videoPlayListResponse.getData().size(); i++) {
                    // Only playlists flagged premium become slides; the slides row is still added,
                    // possibly empty, whenever the response has at least one playlist.
                    if (videoPlayListResponse.getData().get(i).isPremium()) {
                        slides.add(new Slide(videoPlayListResponse.getData().get(i)));
                    }
                }
                data.setSlides(slides);
                dataList.add(data);
            }

            // This row is added empty and given its channel list below, after the favorites row
            // and before the per-playlist rows.
            Data data = new Data();
            dataList.add(data);

            if (videoPlayListResponse.getData().size() > 0) {
                if (my_genre_list != null) {
                    // The favorites row is added only when it exists and has at least one poster.
                    if (!my_genre_list.getPosters().isEmpty()) {
                        Data data1 = new Data();
                        data1.setGenre(my_genre_list);
                        dataList.add(data1);
                    }
                }

                if (native_ads_enabled) {
                    // One ad row of type 6 always precedes the playlist rows when ads are enabled,
                    // independent of the counter below.
                    dataList.add(new Data().setViewType(6));
                }

                List<Channel> channels = new ArrayList<>();
                data.setChannels(channels);
                for (int i = 0; i < videoPlayListResponse.getData().size(); i++) {
                    Data data1 = new Data();
                    // A playlist without videos still contributes an empty Data row to dataList,
                    // but gets no Genre and no Channel entry.
                    if (videoPlayListResponse.getData().get(i).getVideos().size() > 0) {
                        // Each genre is built with the stored video positions read through
                        // Video.getVideoPos.
                        Genre genre = new Genre(videoPlayListResponse.getData().get(i), Video.getVideoPos(getActivity()));
                        data1.setGenre(genre);
                        channels.add(new Channel(genre));
                    }

                    dataList.add(data1);

                    if (native_ads_enabled) {
                        item++;
                        if (item == lines_beetween_ads) {
                            item = 0;
                            if (prefManager.getString("ADMIN_NATIVE_TYPE").equals("FACEBOOK")) {
                                dataList.add(new Data().setViewType(5));
                            } else if (prefManager.getString("ADMIN_NATIVE_TYPE").equals("ADMOB")) {
                                dataList.add(new Data().setViewType(6));
                            } else if (prefManager.getString("ADMIN_NATIVE_TYPE").equals("BOTH")) {
                                if (type_ads == 0) {
                                    dataList.add(new Data().setViewType(5));
                                    type_ads = 1;
                                } else if (type_ads == 1) {
                                    dataList.add(new Data().setViewType(6));
                                    type_ads = 0;
                                }
                            }
                        }
                    }
                }
            }

            // Rotates the channel list left by two: [A, B, C, D] becomes [C, D, A, B]; lists of
            // zero or one element stay as they are.
            Collections.rotate(data.getChannels(), -2);

            showListView();
            homeAdapter.notifyDataSetChanged();

            // Runs after the rows exist, because the notification target is searched for in
            // dataList.
            checkActivityForNotification();
        } else {
            showErrorView();
        }

    }

    private void checkActivityForNotification() {
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("videoId")) {
            // Both extras must be numeric strings; a missing playlistId or non-numeric text makes
            // Long.valueOf throw NumberFormatException.
            long videoId = Long.valueOf(getActivity().getIntent().getStringExtra("videoId"));
            long playListId = Long.valueOf(getActivity().getIntent().getStringExtra("playlistId"));
            // Removing the extras keeps later rebuilds from opening the same video again.
            getActivity().getIntent().removeExtra("videoId");
            getActivity().getIntent().removeExtra("playlistId");

            // Every poster matching both IDs is opened, so duplicate matches start one activity
            // each.
            for (Data data : dataList) {
                if (data.getGenre() != null && data.getGenre().getId() == playListId) {
                    for (Poster poster : data.getGenre().getPosters()) {
                        if (videoId == poster.getId()) {
                            startActivityFromNotification(data.getGenre(), poster);
                        }
                    }
                }
            }
        }
    }

    private void startActivityFromNotification(Genre genre, Poster poster) {
        Intent intent = new Intent(getActivity(), MovieActivity.class);
        intent.putExtra("video_details_for_request", poster.getId());
        intent.putExtra("genre", genre);
        intent.putExtra("poster", poster);
        // Passes every poster of the genre as the list of related videos.
        intent.putParcelableArrayListExtra("all_category_video", new ArrayList<>(genre.getPosters()));
        getActivity().startActivity(intent);
    }

    @Override
    public void showErrorView(String message) {
        showErrorView();
    }

    /**
     * The null check means views have been set up by onCreateView; before that the call does
     * nothing.
     */
    public void needRefresh() {
        if (button_try_again != null) {
            loadFavorites();
            homePresenter.getAllVideoPlaylist();
        }
    }
}
