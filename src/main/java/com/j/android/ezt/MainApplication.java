/*
 * Application subclass that owns the app-wide objects: a lazily built Retrofit ApiClient, the
 * shared PlayerController, and the stream folder paths. onCreate stores the instance so code
 * without a Context can reach these getters, such as ErrorLogger's report task; getInstance
 * returns null until onCreate has run.
 */
package com.j.android.ezt;

import android.app.Application;
import android.content.Context;

import com.j.android.ezt.core.utils.FileIOUtils;
import com.jplatform.android.tf.R;

import java.io.File;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import unnamed.ApiClient;
import unnamed.PlayerController;
import unnamed.StreamConfig;

public class MainApplication extends Application {

    private static MainApplication instance;

    private ApiClient apiClient;
    private PlayerController playerController;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static MainApplication from(Context context) {
        return (MainApplication) context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads calling at once still build only one client. Retrofit
     * requires the api_url resource to end in a slash, and Gson converts both the request bodies
     * and the ApiResponse JSON.
     */
    public synchronized ApiClient getApiClient() {
        if (apiClient == null)
            apiClient = new Retrofit.Builder()
                    .baseUrl(getString(R.string.api_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiClient.class);
        return apiClient;
    }

    /**
     * The one player controller that all screens share.
     */
    public synchronized PlayerController getPlayerController() {
        if (playerController == null)
            playerController = new PlayerController();
        return playerController;
    }

    public StreamConfig getStreamConfig() {
        return new StreamConfig(FileIOUtils.getStreamDir(this), new File(getString(R.string.stream_swarm_dir)));
    }

    /**
     * Passing false empties the folder but keeps it.
     */
    public void cleanStreamDir() {
        delete(FileIOUtils.getStreamDir(this), false);
    }

    /**
     * Depth first: children go before their folder, which must be empty to be deleted; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child, true);
        if (self)
            file.delete();
    }
}
