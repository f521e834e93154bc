/*
 * Retrofit interface for the three API calls; each returns a Call that the caller executes. The
 * id, publisher and signature go as query parameters, and submitTorrent sends the TorrentMetaInfo
 * as a Gson JSON body.
 */
package unnamed;

import com.j.android.ezt.core.TorrentMetaInfo;
import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.ResultInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's API. Each request is signed: Hasher.hash("id:v:API_KEY:publisher").
 */
public interface ApiClient {

    /**
     * Goes into each signature but is never sent as a parameter itself.
     */
    String API_KEY = "tf-api-7c41d2";

    @GET("movie")
    Call<ApiResponse<ResultInfo>> getMovieInfo(@Query("id") String id, @Query("v") int version, @Query("sig") String signature, @Query("pub") String publisher);

    @POST("torrent")
    Call<ApiResponse<Object>> submitTorrent(@Query("id") String id, @Query("sig") String signature, @Body TorrentMetaInfo metaInfo, @Query("v") int version, @Query("pub") String publisher);

    /**
     * The report type travels in the v parameter, so the second field of the signature is that
     * type.
     */
    @POST("report")
    Call<ApiResponse<Object>> sendReport(@Query("id") String id, @Query("v") String reportType, @Query("sig") String signature, @Query("pub") String publisher);
}
