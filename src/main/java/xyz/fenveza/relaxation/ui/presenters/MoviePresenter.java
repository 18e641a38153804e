/*
 * Fetches the details of a video, lists its comments and posts new comments, handing each outcome
 * to a MovieView. getVideoDetails goes through the Retrofit apiRest client with a signed query
 * map. The two comment methods build the query string by hand, sign it with a SHA-1 hash, POST a
 * form body on a new thread and parse a JSON reply whose "status" decides success. Results from
 * those threads are posted to the main looper before the view is touched. After a comment is
 * posted successfully, the list is fetched again through getComments.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.api.Params;
import xyz.fenveza.relaxation.api.apiClient;
import xyz.fenveza.relaxation.api.apiRest;
import xyz.fenveza.relaxation.entity.relax_app_model.video_details.VideoDetails;
import xyz.fenveza.relaxation.ui.view.MovieView;

/**
 * Each public method only starts asynchronous work and returns at once; the outcome reaches the
 * view later through a success method or showErrorView.
 */
public class MoviePresenter {

    /**
     * Receives every result and error from all three methods; it is set once by the constructor
     * and never replaced.
     */
    private MovieView view;

    public MoviePresenter(MovieView view) {
        this.view = view;
    }

        /**
         * Default parameters for "video_data" come from RequestUtils.createDefaultParam, then the
         * id and fixed options are added. The map is sent as the query and its flattened, signed
         * form as a text/plain part. A successful response with a body goes to
         * view.getVideoDetails; anything else goes to showErrorView.
         */
        public void getVideoDetails(int videoID ){
        Map<String,Object> query =  RequestUtils.createDefaultParam("video_data");
        query.put("video_id",videoID);
        query.put("urls","3");
        query.put("big_picture_width","960");
        // userID is added only when someone is logged in, so anonymous requests omit it and the
        // signed string differs with login state.
        if(MyApplication.getInstance().getCurrentUser()!=null){
            query.put("userID",MyApplication.getInstance().getCurrentUser().getId()+"");
        }
        // The map must be complete before it is flattened here, since entries added later would be
        // sent but not covered by the signature.
        String querySTR = DeviceData.getStringFromMapQuery(query);
        // Signature is computed over the query string without its leading separator
        String signature = DeviceData.sha1Hash(querySTR.substring(1)+"SIGNING_SALT_PLACEHOLDER").toLowerCase();
        RequestBody request_signature = RequestBody.create(MediaType.parse("text/plain"), signature);
        apiRest service = apiClient.getClient().create(apiRest.class);
        Call<VideoDetails> call = service.getVideoDetails(request_signature,query);
        call.enqueue(new Callback<VideoDetails>() {
            @Override
            public void onResponse(Call<VideoDetails> call, Response<VideoDetails> response) {
                // A 2xx reply with a null body falls through to the error path, as does any
                // non-2xx reply; response.message() is the HTTP reason phrase and may be empty.
                if (response.isSuccessful()){
                    if (response.body()!=null){
                        view.getVideoDetails(response.body());
                        return;
                    }
                }
                view.showErrorView(response.message());

            }

            @Override
            public void onFailure(Call<VideoDetails> call, Throwable t) {
                // Called for network errors and for failures to convert the body; t.getMessage()
                // can be null.
                view.showErrorView(t.getMessage());
            }
        });
    }

    /**
     * Runs on a new thread. It POSTs a signed "comments"/"list" request for the video and hands
     * the parsed JSON root to view.getCommentsList on the main thread. Every failure, including a
     * non-200 code, bad JSON or a server "error" status, ends in showErrorView instead.
     */
    public void getComments(final String videoID) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try

                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("mode=").append("comments");
                    builder.append("&app_version=").append("1.5.65.92");
                    builder.append("&platform=").append(Params.PLATFORM_TYPE);
                    builder.append("&version_4k=").append("3");
                    builder.append("&languageName=").append(Locale.getDefault().getLanguage().toUpperCase());
                    // The current time makes each query string, and so each signature, different
                    // from call to call.
                    builder.append("&time=").append(System.currentTimeMillis());
                    builder.append("&action=").append("list");
                    builder.append("&vid=").append(videoID);
                    // The parameters travel in the URL; the POST body carries only jsonData and
                    // the signature.
                    String mUrl = "https://backend.example/vimeo/API.php?" + builder.toString();
                    URL url = new URL(mUrl);
                    HttpURLConnection client = (HttpURLConnection) url.openConnection();
                    client.setRequestMethod("POST");
                    // The builder starts with "mode=", so unlike getVideoDetails there is no
                    // leading separator to strip. The hash covers the query plus the fixed suffix
                    // only, because jsonData is sent empty.
                    String signature = DeviceData.sha1Hash(builder.toString()+ "SIGNING_SALT_PLACEHOLDER").toLowerCase();
                    String payload = "jsonData=" + "" + "&signature=" + signature;

                    // The body has to be written and closed before getResponseCode(), which
                    // finishes the request and waits for the reply.
                    BufferedOutputStream os = new BufferedOutputStream(client.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Only 200 counts as success; for example 201 or 500 both end as "Invalid
                    // response code".
                    if (client.getResponseCode() != 200) {
                        throw new Exception("Invalid response code");
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // The builder is reused as the response buffer once the URL and signature no
                    // longer need it. readLine drops line breaks, so the lines are joined with
                    // nothing between them, which JSON parsing tolerates.
                    builder.delete(0, builder.length());
                    String line="";
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    client.disconnect();
                    final JSONObject root = new JSONObject(builder.toString());
                    // A reply without "status" counts as "error"; for example {"x":1} throws
                    // "Unknown error" because it has no error_message either.
                    String status = root.optString("status", "error");
                    switch (status) {
                        case "ok":

                            // This code runs on a worker thread, so the view call is posted to the
                            // main looper; root is final so the runnable can capture it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    view.getCommentsList(root);
                                }
                            });

                            break;
                        case "error":
                            // Throwing here sends server-side errors through the same catch as
                            // network and parse errors, so the view has one error path.
                            throw new Exception(root.optString("error_message", "Unknown error"));
                        default:
                            throw new Exception("Unknown status: " + root.optString("status", "no status"));
                    }

                }

                catch(final Exception e)
                {
                    // The stack trace is only logged; the message is posted to the main thread for
                    // showErrorView and may be null.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.showErrorView(e.getMessage());
                        }
                    });
                }
            }}).start();

    }



    /**
     * Sends the comment text and video id as a JSON body for the given userID, which the caller
     * supplies rather than reading the current user. On an "ok" status it calls getComments, so
     * the view gets the refreshed list through getCommentsList and not through a separate success
     * call.
     */
    public void commentVideo(final String userID, final String textComment, final String videoID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    StringBuilder builder = new StringBuilder();

                    builder.append("mode=").append("app_add_comment");
                    builder.append("&app_version=").append("1.5.65.92");
                    builder.append("&platform=").append(Params.PLATFORM_TYPE);
                    builder.append("&version_4k=").append("3");
                    builder.append("&languageName=").append(Locale.getDefault().getLanguage().toUpperCase());
                    builder.append("&time=").append(System.currentTimeMillis());
                    builder.append("&userID=").append(userID);

                    String mUrl = "https://backend.example/vimeo/API.php?" + builder.toString();
                    JSONObject obj = new JSONObject();
                    // A JSONException here is only logged; the request still goes out with
                    // whatever fields were set.
                    try
                    {
                        obj.put("text", textComment);
                        obj.put("video_id",videoID);
                    }
                    catch (JSONException e) {
                        Log.d("CheckDevice", e.getLocalizedMessage());
                    }

                    URL url = new URL(mUrl);
                    HttpURLConnection client = (HttpURLConnection) url.openConnection();
                    client.setRequestMethod("POST");
                    // The hash covers the query, the fixed suffix and the raw JSON text, while the
                    // payload carries that JSON in URL-encoded form.
                    String signature = DeviceData.sha1Hash(builder.toString() + "SIGNING_SALT_PLACEHOLDER" + obj.toString()).toLowerCase();
                    String payload = "jsonData=" + URLEncoder.encode(obj.toString(), "UTF-8") + "&signature=" + signature;

                    BufferedOutputStream os = new BufferedOutputStream(client.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                    if (client.getResponseCode() != 200)
                        throw new Exception("Invalid response code");

                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    builder.delete(0, builder.length());
                    String line="";
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    client.disconnect();
                    final JSONObject root = new JSONObject(builder.toString());
                    String status = root.optString("status", "error");
                    switch (status) {
                        case "ok":
                            // The refresh starts yet another thread, so this one ends while the
                            // list is still loading.
                            getComments(videoID);
                            break;
                        case "error":
                            throw new Exception(root.optString("error_message", "Unknown error"));
                        default:
                            throw new Exception("Unknown status: " + root.optString("status", "no status"));
                    }
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.showErrorView(e.getMessage());
                        }
                    });
                }
            }}).start();
    }
}
