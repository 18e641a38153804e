/*
 * Retrofit description of the server calls, resolved against apiClient's base URL. Five calls go
 * to API.php and differ only in their query parameters and the Gson type of their answer. Device
 * registration posts a form, and home is a plain GET.
 */
package xyz.fenveza.relaxation.api;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import xyz.fenveza.relaxation.entity.Data;
import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.CheckLogin;
import xyz.fenveza.relaxation.entity.relax_app_model.VideoPlayListResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.favorites.FavoritesResponse;

/**
 * The signed requests send their parameters as the query and the signature as a body part.
 */
public interface apiRest {

    @Multipart
    @POST("API.php")
    Call<VideoPlayListResponse> getAllVideoPlaylist(@Part("signature") RequestBody signature, @QueryMap Map<String, Object> params);

    @Multipart
    @POST("API.php")
    Call<FavoritesResponse> getFavorites(@Part("signature") RequestBody signature, @QueryMap Map<String, Object> params);

    /**
     * The answer is kept as a raw body and not parsed.
     */
    @Multipart
    @POST("API.php")
    Call<ResponseBody> addToFavorites(@Part("signature") RequestBody signature, @QueryMap Map<String, Object> params);

    @Multipart
    @POST("API.php")
    Call<CheckLogin> checkLogin(@Part("signature") RequestBody signature, @QueryMap Map<String, Object> params);

    @Multipart
    @POST("API.php")
    Call<AppLoginResponse> login(@Part("signature") RequestBody signature, @QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("device/register")
    Call<ResponseBody> registerDevice(@FieldMap Map<String, String> params);

    /**
     * The answer is parsed directly into one Data row.
     */
    @GET("home")
    Call<Data> homeData();
}
