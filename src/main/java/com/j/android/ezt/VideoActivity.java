/*
 * Shows a detail screen for one torrent video and streams it to a video player. setupViews turns
 * the intent URI into a magnet and an id, then MovieInfoTask loads title, poster and file list
 * from the API. When the API gives no file list, TorrentResolveTask builds the metadata from the
 * torrent itself and TorrentSubmitTask sends it back. The fileState field records whether file
 * metadata is known and which file to play; startPlayback, selectFile and releasePlayer move it
 * between states. The shared PlayerController's callbacks drive the progress dialog, and
 * onUrlReady hands the stream URL to launchPlayer, whose activity result ends the stream.
 */
package com.j.android.ezt;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.j.android.ezt.core.BencodeFileItem;
import com.j.android.ezt.core.TorrentFetcher;
import com.j.android.ezt.core.TorrentMetaInfo;
import com.j.android.ezt.core.utils.FileIOUtils;
import com.j.android.ezt.core.utils.Utils;
import com.j.android.ezt.fragments.SearchTorrentActivityFragment;
import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.MovieInfo;
import com.j.android.ezt.services.entity.ResultCode;
import com.j.android.ezt.services.entity.ResultInfo;
import com.jplatform.android.tf.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Random;

import unnamed.AdRequestInfo;
import unnamed.AdRequestInfo.AdRequestBuilder;
import unnamed.AnalyticsTracker;
import unnamed.ApiClient;
import unnamed.DialogCallbacks.Listeners.DialogCallbackListener;
import unnamed.ErrorLogger;
import unnamed.ErrorLogger.ErrorReportTask;
import unnamed.ErrorLogger.Reporter;
import unnamed.EventBuilder;
import unnamed.EventBuilder.EventBuilderFactory;
import unnamed.FileListDialogFragment;
import unnamed.FileListUtils;
import unnamed.Hasher;
import unnamed.InterstitialAdLoader;
import unnamed.MagnetParser;
import unnamed.MessageDialogFragment;
import unnamed.MessageDialogFragment.MessageDialogActionListener;
import unnamed.MessageDialogFragment.MessageDialogListener;
import unnamed.MovieInfoDialogFragment;
import unnamed.PlaybackListener;
import unnamed.PlaybackProgress;
import unnamed.PlayerController;
import unnamed.ProgressDialogFragment;
import unnamed.ProgressDialogFragment.ProgressDialogListener;
import unnamed.RewardDownloadListener;
import unnamed.StreamException;
import unnamed.StreamService;
import unnamed.StreamServiceFactory;
import unnamed.StreamingCallbacks;
import unnamed.TextFormatter;

/**
 * Implements the dialog, ad and streaming listener interfaces so that every dialog and the player
 * controller report back to this one activity instance.
 */
public class VideoActivity extends AppCompatActivity implements DialogCallbackListener, MessageDialogListener, MessageDialogActionListener, ProgressDialogListener, IUnityAdsListener, StreamingCallbacks {

    private static long defaultDelay = 100;
    /**
     * Static, so it is shared by every instance; requestStoragePermission and
     * onRequestPermissionsResult set it once write access is granted, and setupViews checks it
     * before releasing a stream that is already running.
     */
    public static boolean storagePermissionGranted = false;

    private Toolbar toolbar;
    private PlayerController playerController;
    private ApiClient apiClient;
    private ResultInfo resultInfo;
    /**
     * Declared volatile; dismissProgress and updateProgress lock on the current instance, and
     * onRestoreInstanceState finds it again by its "spinner_progress" tag after the activity is
     * recreated.
     */
    private volatile ProgressDialogFragment progressDialog;
    private FileListDialogFragment fileListDialog;
    private ImageView posterView;
    private Bitmap posterBitmap;
    private ImageButton playButton;

    /**
     * Taken from the magnet by MagnetParser.extractId and used as the key for the movie-info
     * request, the metadata submission and the error report.
     */
    private String movieId; //movie id
    /**
     * Holds the normalized intent URI in its undecoded form; it stays null when the intent has
     * none, and TorrentResolveTask then returns "Can't decode link/path".
     */
    private Uri torrentUri;
    private String torrentFilePath; //stream file
    private TorrentMetaInfo torrentMetaInfo;
    private BencodeFileItem selectedFile; //file selected by user
    /**
     * Kept so that onDestroy can cancel a resolve that is still running.
     */
    private TorrentResolveTask resolveTask;
    private InterstitialAdLoader interstitialAd;
    private CoordinatorLayout coordinatorLayout;
    private AnalyticsTracker analyticsTracker;
    /**
     * Read from preferences in setupViews (true when never saved) and written back on every
     * checkbox click.
     */
    private boolean useDefaultPlayer; //is default player selected
    private CheckBox defaultPlayerCheckBox;
    /**
     * Created and initialized once in onCreate, handed to Reporter on every startStreaming call,
     * and released in onDestroy.
     */
    private StreamService streamService;

    //state
    private SearchTorrentActivityFragment.SearchState searchState = SearchTorrentActivityFragment.SearchState.EMPTY;
    /**
     * Starts without metadata; it becomes HAD_FILE_META_DATA once the API or TorrentResolveTask
     * supplies a file list.
     */
    private FileState fileState = FileState.HAS_NO_FILE_META_DATA;
    /**
     * Guards showProgress so that only one progress dialog exists at a time; it is cleared only by
     * the onDialogDismissed callback.
     */
    private boolean progressVisible; //is progress bar visible?
    /**
     * Starts at 1 and is replaced by resultInfo.getSeeds() when movie info arrives.
     */
    private long seedsCount = 1; //seeds count

    /**
     * Magnet used when the intent carries no URI; setupViews replaces it with the decoded intent
     * URI, and TorrentResolveTask replaces it again with the magnet rebuilt from the resolved
     * torrent file.
     */
    private String magnet = "magnet:?xt=urn:btih:2e63d32064c7b2c6d9bcecade450453b4bb56076&dn=The+Karate+Kid+%282010%29+720p+BrRip+x264+-+800MB+-+YIFY%2BHI&tr=udp%3A%2F%2Ftracker.leechers-paradise.org%3A6969&tr=udp%3A%2F%2Fzer0day.ch%3A1337&tr=udp%3A%2F%2Fopen.demonii.com%3A1337&tr=udp%3A%2F%2Ftracker.coppersurfer.tk%3A6969&tr=udp%3A%2F%2Fexodus.desync.com%3A6969";
    /**
     * Limits the storage permission request to at most one per activity instance, although
     * onResume calls requestStoragePermission again.
     */
    private boolean permissionRequested; //requested permission
    /**
     * Both storage permissions are requested together, but only WRITE_EXTERNAL_STORAGE is checked
     * to decide whether access was granted.
     */
    private static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String monthlySku = "com.jplatform.android.tf.vip_monthly_sku";

    /**
     * HAS_NO_FILE_META_DATA streams with no file list known; HAD_FILE_META_DATA means a list is
     * known but no file is chosen yet; SELECTED_FILE_INDEX means the user picked a file whose
     * index onPrepared passes on; DEFAULT_FILE_INDEX means the torrent has a single file and plays
     * the default one.
     */
    public enum FileState {
        HAS_NO_FILE_META_DATA,
        HAD_FILE_META_DATA,
        SELECTED_FILE_INDEX,
        DEFAULT_FILE_INDEX
    }

    /**
     * Clearing the flag lets the next showProgress call create a new dialog.
     */
    @Override
    public void onDialogDismissed(DialogInterface dialog) {
        progressVisible = false;
    }
    @Override
    public void onUnityAdsReady(String s) {
    }
    @Override
    public void onUnityAdsStart(String s) {
    }
    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
    }
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {}
    /**
     * Cancelling a dialog stops the stream and resets fileState through releasePlayer, so the next
     * Play press starts over.
     */
    @Override
    public void onDialogCancelled(DialogInterface dialog) {
        //cancel stream & kill the service
        releasePlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes the activity when Reporter does not allow it or the country code equals "in",
        // ignoring case; finish only schedules the close, so the setup below still runs in that
        // case.
        if (!Reporter.isAllowed(this) || EventBuilder.getCountryCode(this).equalsIgnoreCase("in")) {
            finish();
        }

        // The theme must be set before setContentView so that the layout inflates with the dark
        // styles.
        if (Utils.isDarkTheme(getApplicationContext())) {
            setTheme(R.style.AppTheme_Dark);
        }
        setContentView(R.layout.activity_video);

        //coordinator layout for snack bar
        coordinatorLayout = findViewById(R.id.video_coordinator_layout);

        //setup views and default helpers
        setupViews();

        //create an ad request
        interstitialAd = new InterstitialAdLoader(this);
        // The interstitial is loaded up front so that the RewardDownloadListener built in
        // startStreaming has an ad to work with.
        interstitialAd.setAdUnitId(getString(R.string.admob_int_stream));
        AdRequestInfo adRequest = new AdRequestBuilder().build();
        interstitialAd.loadAd(adRequest);

        //init unity ads
        UnityAds.initialize(this, getString(R.string.u_ads_id), this);

        //create single instance of stream service
        streamService = StreamServiceFactory.create(this, MainApplication.from(this).getStreamConfig());
        // Initialized here, once per activity, before any playback can attach the reward listener
        // to it.
        streamService.init();
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Reattaches the progress dialog fragment that survived recreation, so that later dismiss
        // and update calls reach the dialog that is actually on screen.
        if (getFragmentManager() != null)
            progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("spinner_progress");
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(bundle);
    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);


    }

    /**
     * Setup and initialize views
     */
    private void setupViews() {
        Utils.showColoredStatusBar_KitKat(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Video Detail");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        posterView = findViewById(R.id.poster);
        playButton = findViewById(R.id.play_button);
        playButton.setVisibility(View.INVISIBLE); //hide - can be shown later if metadata is present
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
        defaultPlayerCheckBox = findViewById(R.id.default_chbx);
        // Read before the listener is attached so that the checkbox shows the saved choice without
        // firing a save.
        useDefaultPlayer = isDefaultPlayer();
        defaultPlayerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox)v).isChecked();
                switch (v.getId())
                {
                    case R.id.default_chbx:
                        useDefaultPlayer = isChecked;
                        saveDefaultPlayer();
                        break;
                }
            }
        });
        defaultPlayerCheckBox.setChecked(useDefaultPlayer);

        requestStoragePermission(this);

        apiClient = MainApplication.getInstance().getApiClient();
        Intent intent = getIntent();
        // The URI comes from the intent data first and from the "uri" parcelable extra otherwise.
        Uri intentUri = intent.getData() != null ? intent.getData() : intent.getParcelableExtra("uri");
        Uri uri;
        if (intentUri != null)
            uri = normalizeUri(intentUri);
        else
            uri = null;
        if (uri != null) {
            try {
                // The URL-decoded string becomes the magnet, so a sequence such as %3A turns into
                // a colon and + turns into a space; torrentUri keeps the undecoded URI for
                // TorrentResolveTask.
                magnet = URLDecoder.decode(uri.toString(), "utf-8");
                torrentUri = uri;
            } catch (UnsupportedEncodingException e) {
                finish();
            }
        }
        movieId = MagnetParser.extractId(magnet);
        // Runs on the thread pool; its onPreExecute opens the progress dialog, and its result
        // decides whether TorrentResolveTask is needed.
        new MovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieId);

        playerController = MainApplication.getInstance().getPlayerController();
        // Stops a stream left running by the shared controller, but only when storage access is
        // granted and a controller exists.
        if (storagePermissionGranted && playerController != null && playerController.isStreaming()) { //release an already running stream
            releasePlayer();
        }
        analyticsTracker = AnalyticsTracker.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info button is handled; any other item returns false so that default menu
        // handling applies.
        switch (item.getItemId()) {
            case R.id.btn_info:
                showMovieInfo();
                return true;
        }

        return false;
    }

    /**
     * Start movie playback
     */
    private void startPlayback() {
        if (torrentMetaInfo != null) {
            switch (fileState) {
                case HAS_NO_FILE_META_DATA:
                    showProgress(getString(R.string.buffering_prepare), true);
                    startStreaming();
                    break;
                case HAD_FILE_META_DATA:
                    if (FileListUtils.hasMultipleFiles(torrentMetaInfo.getFileList())) {
                        // This activity is passed as the listener, so the chosen file arrives in
                        // onFileSelected.
                        fileListDialog = FileListDialogFragment.newInstance(FileListUtils.toFileItems(torrentMetaInfo.getFileList()), R.layout.dialog_video_file, this);
                        fileListDialog.show(getFragmentManager(), "TAG_VIDEO_FILES_DIALOG");
                    } else {//default file path
                        fileState = FileState.DEFAULT_FILE_INDEX;
                        showProgress(getString(R.string.buffering_prepare), true);
                        startStreaming();
                    }
                    break;
                case SELECTED_FILE_INDEX:
                    showProgress(getString(R.string.buffering_prepare), true);
                    startStreaming();
                    break;
            }
        } else {
            fileState = FileState.HAS_NO_FILE_META_DATA;
            showProgress(getString(R.string.buffering_prepare), true);
            startStreaming();
        }

        //hide Play button
        playButton.setVisibility(View.INVISIBLE);

        new ErrorReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieId, ErrorLogger.REPORT_TYPE);
    }

    /**
     * Start playing movie from torrent magnet file
     */
    private void startStreaming() {
        try {
            Reporter.attachRewardListener(streamService, new RewardDownloadListener(interstitialAd, this, getString(R.string.unity_reward_download), analyticsTracker));
            if (playerController.isStreaming())
                releasePlayer();
            else {
                // The service is started and this activity registered as listener before the
                // magnet is dispatched, so that the callbacks for this stream reach this activity.
                playerController.startService(); //run underlying stream service
                playerController.addListener(this); //listen for events
                playerController.stream(magnet); //dispatch stream
                //send event
                try {
                    // Any exception while building the event, for example while resultInfo is
                    // still null, is ignored so that the stream keeps running.
                    analyticsTracker.logEvent("STREAM", new EventBuilderFactory(this, analyticsTracker)
                            .put("name", resultInfo.getName())
                            .put("title", resultInfo.getMovieInfo() != null ? resultInfo.getMovieInfo().Title : "")
                            .put("id", resultInfo.getId())
                            .put("file", selectedFile != null ? shortenPath(selectedFile.getPath()) : "")
                            .build()
                            .getData());
                }catch (Exception e) {}
            }
        } catch (IOException | StreamException e) {
            ErrorLogger.log(e);
            showError(e);
            finish();
        }
    }
    /**
     * Resets fileState to HAD_FILE_META_DATA when a non-empty file list is known, otherwise to
     * HAS_NO_FILE_META_DATA, so that the next Play press shows the file list again or restreams.
     * It then stops the controller, unregisters this listener and closes the progress dialog; any
     * failure is logged and shown.
     */
    private void releasePlayer() {
        try {
            if (torrentMetaInfo != null && !torrentMetaInfo.getFiles().isEmpty())
                fileState = FileState.HAD_FILE_META_DATA;
            else
                fileState = FileState.HAS_NO_FILE_META_DATA;

            playerController.stop();
            playerController.removeListener(this);

            if (progressDialog != null)
                progressDialog.dismiss();

        } catch (Exception e) {
            ErrorLogger.log(e);
            showError(e);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Calls the request again on every resume, but permissionRequested keeps it to a single
        // request per instance.
        requestStoragePermission(this);
    }
    @Override
    protected void onDestroy() {
        //cancel stream & kill the service
        releasePlayer();

        try {
            if (resolveTask != null && !resolveTask.isCancelled()) resolveTask.cancel(true);
            streamService.release();
            MainApplication.getInstance().cleanStreamDir();
        } catch (Exception e) {Log.e("TAG_ERROR","Cannot clean stream dir");}

        super.onDestroy();
    }

    /**
     * Stream callbacks
     */
    @Override
    public void onPrepared(PlaybackListener listener) {
        // Only a file picked by the user overrides the index; in the other states the controller
        // starts with its default file.
        if (fileState == FileState.SELECTED_FILE_INDEX) {
            listener.setFileIndex(selectedFile.getIndex()); //if selected, play from information provided by user
        }
        listener.start();
    }
    @Override
    public void onBuffering(PlaybackListener listener) {
        // Buffering shows a random percent from 1 to 30, since nextInt(30) gives 0 to 29 and 1 is
        // added, and only once a file index is settled.
        if (fileState == FileState.SELECTED_FILE_INDEX || fileState == FileState.DEFAULT_FILE_INDEX) {
            updateProgress(getString(R.string.buffering).replace("$percent", String.valueOf(new Random().nextInt(30) + 1)));
        }
    }
    @Override
    public void onStreamError(PlaybackListener listener, Exception e) {
        releasePlayer();
        showError(e);
    }
    /**
     * Shows a generic error message in a snackbar; the exception's own text is not shown.
     */
    private void showError(Exception e) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.error_occur), Snackbar.LENGTH_LONG);
        Utils.defaultSnackbar(snackbar, this);
        snackbar.show();
    }
    @Override
    public void onStopped(PlaybackListener listener) {
    }
    @Override
    public void onProgressUpdate(PlaybackListener listener, PlaybackProgress progress) {
        // Shifts real progress up by 30 so that it follows the 1 to 30 buffering range, capped at
        // 99: a value of 50 shows 80, and 75 gives 105, which shows 99. Values above 100 are
        // ignored.
        if (progress.percent <= 100) {
            int shiftedPercent = progress.percent + 30;
            int percent = shiftedPercent > 99 ? 99 : shiftedPercent;
            updateProgress(getString(R.string.buffering).replace("$percent", String.valueOf(percent)));
        }
    }
    @Override
    public void onStreamReady() {
        // The Play button comes back once the stream is ready.
        playButton.setVisibility(View.VISIBLE);
    }
    @Override
    public void onUrlReady(String url) {
        // The dialog is closed before the player opens so that it is not left on screen behind the
        // player.
        dismissProgress();
        launchPlayer(url);
    }
    private boolean isVlcInstalled() {
        // True unless the package manager reports that the package is not installed.
        boolean installed = true;

        try {
            getPackageManager().getPackageInfo("org.videolan.vlc", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stream service sees the result first; afterward any returning activity, including
        // the players started with request code 42, releases the stream.
        streamService.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        //release
        releasePlayer();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Stops the stream and finishes directly instead of calling the superclass.
     */
    @Override
    public void onBackPressed() {
        //cancel stream & kill the service
        releasePlayer();
        finish();
    }

    /**
     * Dialog actions
     */
    @Override
    public void onPositiveClicked(View v) {
        if (getFragmentManager().findFragmentByTag("TAG_CONTENT_WARNING") != null)
            startPlayback();
        else
            finish();
    }
    @Override
    public void onNegativeClicked(View v) {
        // Only a negative click on the content warning closes the activity; other dialogs ignore
        // it.
        if (getFragmentManager().findFragmentByTag("TAG_CONTENT_WARNING") != null)
            finish();
    }
    @Override
    public void onNeutralClicked(View v) {}
    @Override
    public void onDialogCreated(AlertDialog dialog) {}
    @Override
    public void onFileSelected(int position, BencodeFileItem item) {
        selectFile(item);
    }
    /**
     * Closes the list first; a null item or a .vob path shows the unsupported-format dialog. Any
     * other file becomes selectedFile with SELECTED_FILE_INDEX, so that onPrepared passes its
     * index, and the snackbar shows the path after its first slash.
     */
    private void selectFile(BencodeFileItem item) {
        fileListDialog.dismiss();

        if (item == null || item.getPath().toLowerCase().endsWith(".vob"))
            showUnsupportedFormat();
        else {
            selectedFile = item;
            fileState = FileState.SELECTED_FILE_INDEX;
            showProgress(getString(R.string.buffering_prepare), true);
            startStreaming();
            //show media file snack-bar
            Snackbar s = Snackbar.make(coordinatorLayout, shortenPath(item.getPath()) + " selected.", Snackbar.LENGTH_LONG);
            Utils.defaultSnackbar(s, this);
            s.show();
        }
    }
    /**
     * Hides Play as well, so the unsupported content cannot be started again from this screen.
     */
    private void showUnsupportedFormat() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                "We are so sorry",
                getString(R.string.unsupported_format),
                0,
                getString(R.string.ok),
                null, null, this);
        playButton.setVisibility(View.INVISIBLE);
        dialog.show(getFragmentManager(), "TAG_UNSUPPORTED_DIALOG");
    }
    /**
     * Does nothing while a dialog is marked visible. When isCancelable is true, the dialog gets
     * the stop label on its button and is set non-cancelable, so the button is the way to stop;
     * when false, the button label is empty.
     */
    private void showProgress(String message, boolean isCancelable) {
        if (!progressVisible) {
            progressDialog = ProgressDialogFragment.newInstance(R.string.decode_torrent_progress_title, message, 0, false, false,
                    isCancelable ? getString(R.string.stop) : ""
                    , this);
            if (isCancelable)
                progressDialog.setCancelable(false);
            progressDialog.show(getFragmentManager(), "spinner_progress");
            progressVisible = true;
        }
    }
    /**
     * Locks on the current dialog and ignores a failing dismiss, then drops the reference so that
     * later updates become no-ops.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            synchronized (progressDialog) {
                try{ progressDialog.dismiss(); }catch (Exception e) {}
            }
            progressDialog = null;
        }
    }
    /**
     * Does nothing when no dialog exists, so callbacks that arrive after dismissal are harmless.
     */
    private void updateProgress(String message) {
        if (progressDialog != null) {
            synchronized (progressDialog) {
                progressDialog.setMessage(message);
            }
        }
    }
    /**
     * Opens only when both the result and its MovieInfo exist; missing fields fall back to the
     * torrent name, a rating of 0, "Unknown" and "No Description".
     */
    private void showMovieInfo() {
        if (resultInfo != null) {
            MovieInfo mi = resultInfo.getMovieInfo();
            if (mi != null) {
                MovieInfoDialogFragment.newInstance(
                        TextFormatter.orDefault(mi.Title, resultInfo.getName()),
                        TextFormatter.numberOrDefault(mi.imdbRating, 0),
                        getString(R.string.movie_extra_info).
                                replace("$year", TextFormatter.orDefault(mi.Year, "Unknown")).
                                replace("$duration", TextFormatter.orDefault(mi.Runtime, "Unknown")).
                                replace("$category", TextFormatter.orDefault(mi.Genre, "Unknown")),
                        TextFormatter.orDefault(mi.Plot, "No Description"),
                        R.layout.dialog_movie_info,
                        this)
                        .show(getFragmentManager(), "movie_info");
            }
        }
    }
    /**
     * Replaces the app's own stream or in-app scheme strings with "magnet" when the URI starts
     * with them; String.replace changes every occurrence, not only the prefix. Any failure returns
     * the original URI unchanged.
     */
    private Uri normalizeUri(Uri uri) {
        try{
            String path = uri.toString();

            if (path.startsWith(getString(R.string.intent_stream)))
                path = path.replace(getString(R.string.intent_stream), "magnet");
            else if (path.startsWith(getString(R.string.intent_inapp)))
                path = path.replace(getString(R.string.intent_inapp), "magnet");

            uri = Uri.parse(path);
        }catch (Exception e) {}

        return uri;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Requests both permissions with request code 1 the first time write access is missing; when
     * access is already granted, it only sets the static flag.
     */
    public void requestStoragePermission(Activity activity) {
        if (!permissionRequested) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            }else {
                storagePermissionGranted = true;
            }
        }
    }
    /**
     * Drops everything up to and including the first slash: "a/b/c.mkv" gives "b/c.mkv". With no
     * slash it keeps the last 50 characters, so a 120-character name starts at index 70, and a
     * name shorter than 50 gives a negative start, clamped to 0, which keeps the whole name.
     */
    private String shortenPath(String path) {
        int nameStart = path.indexOf("/");
        if (nameStart < 0)
            nameStart = path.length() - 50;
        else
            nameStart++;
        return path.substring(nameStart < 0 ? 0 : nameStart);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the actual permission rather than the grantResults array, and fetches the
        // controller again once access is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            playerController = MainApplication.getInstance().getPlayerController();
            storagePermissionGranted = true;
        }
    }
    void saveDefaultPlayer() {
        // Uses this activity's private preferences; apply writes in the background without
        // blocking.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("isDefaultPlayer", useDefaultPlayer);
        editor.apply();
    }
    boolean isDefaultPlayer() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        return prefs.getBoolean("isDefaultPlayer", true);
    }
    /**
     * With the default-player option on, it opens the external player package when installed,
     * otherwise the built-in PlayerActivity; with it off, it shows a chooser. Every path uses
     * request code 42, so returning releases the stream, and the path taken is logged as "vlc",
     * "exo" or "other".
     */
    private void launchPlayer(String url) {
        String which = "";
        if (useDefaultPlayer) {
            if (isVlcInstalled()) {
                Intent vlcIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                vlcIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                vlcIntent.setDataAndType(Uri.parse(url), "video/*");
                startActivityForResult(vlcIntent, 42);
                which = "vlc";
            } else {
                // The built-in player gets the URL and a title, where the MovieInfo title takes
                // precedence over the torrent name.
                Intent player = new Intent(this, PlayerActivity.class);
                player.putExtra("url", url);
                String title = "";
                if (resultInfo != null) {
                    title = resultInfo.getName();
                    if (resultInfo.getMovieInfo() != null)
                        title = resultInfo.getMovieInfo().Title;
                }
                player.putExtra("title", title);
                startActivityForResult(player, 42);
                which = "exo";
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "video/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_player)), 42);
            which = "other";
        }

        //send event
        try {
            // Analytics failures, for example from a null resultInfo, are ignored so that they
            // cannot affect playback.
            analyticsTracker.logEvent("PLAYER", new EventBuilderFactory(this, analyticsTracker)
                    .put("name", resultInfo.getName())
                    .put("title", resultInfo.getMovieInfo() != null ? resultInfo.getMovieInfo().Title : "")
                    .put("id", resultInfo.getId())
                    .put("file", selectedFile != null ? shortenPath(selectedFile.getPath()) : "")
                    .put("player", which)
                    .build()
                    .getData());
        }catch (Exception e) {}
    }

    /**
     * Resolve torrent task
     */
    class TorrentResolveTask extends AsyncTask<Uri, Void, Exception> {

        private TorrentResolveTask() {}

        @Override
        protected void onPreExecute() {
            // Only changes the text of a dialog that is already open; with no dialog this is a
            // no-op.
            updateProgress(getString(R.string.fetch_data));
        }

        @Override
        protected Exception doInBackground(Uri... params) {
            // Failures come back as the return value rather than being thrown, so that
            // onPostExecute can report them on the UI thread.
            return resolve(params);
        }
        @Override
        protected void onPostExecute(Exception result) {
            showResult(result);
        }

        /**
         * Download and parse .torrent file
         */
        protected Exception resolve(Uri... params) {
            // Selects by URI scheme: a file path is used directly, a content URI is mapped to a
            // real path, and http, https or magnet links are downloaded into the stream directory.
            // Each success sets torrentFilePath and torrentMetaInfo and replaces the magnet with
            // the one built from the file. The result is null on success, otherwise the exception.
            Exception exception = null;
            Uri data = params[0];
            if (data != null && data.getScheme() != null) {
                try {
                    switch (data.getScheme()) {
                        case ContentResolver.SCHEME_FILE:
                            //build stream purpose torrent object
                            torrentFilePath = data.getPath();
                            torrentMetaInfo = new TorrentMetaInfo(torrentFilePath);
                            magnet = torrentMetaInfo.getMagnet();
                            break;
                        case ContentResolver.SCHEME_CONTENT:
                            //content URI points to the torrent file, extract magnet
                            torrentFilePath = Utils.getRealPathFromURI(getApplicationContext(), data);
                            torrentMetaInfo = new TorrentMetaInfo(torrentFilePath);
                            magnet = torrentMetaInfo.getMagnet();
                            break;
                        case "http":
                        case "https":
                        case "magnet":
                            // A fetch that yields no file or a missing file is reported as an
                            // unknown path instead of being parsed.
                            File file = new TorrentFetcher(getApplicationContext(), data).fetch(FileIOUtils.getStreamDir(getApplicationContext()));
                            if (file != null && file.exists()) {
                                torrentFilePath = file.getAbsolutePath();
                                torrentMetaInfo = new TorrentMetaInfo(torrentFilePath);
                                magnet = torrentMetaInfo.getMagnet();
                            }
                            else
                                exception = new IllegalArgumentException("Unknown path to torrent file");
                            break;
                        default:
                            exception = new IllegalArgumentException("Unknown link/path type: " + data.getScheme());
                            break;
                    }
                } catch (Exception ex) {
                    exception = ex;
                }
            } else
                exception = new IllegalArgumentException("Can't decode link/path");
            return exception;
        }
        /**
         * UI thread
         */
        protected void showResult(Exception ex) {
            // On failure it shows the fetch-error dialog, whose OK closes the activity through
            // onPositiveClicked. On success the file list becomes known, Play appears, and the
            // metadata is sent to the API in the background.
            try {
                if (ex != null) {
                    dismissProgress();
                    MessageDialogFragment.newInstance(
                            "We are so sorry",
                            getString(R.string.err_fetch_file),
                            0,
                            getString(R.string.ok),
                            null, null, VideoActivity.this)
                            .show(getFragmentManager(), "TAG_ERROR_DIALOG");
                } else {
                    //update view state
                    fileState = FileState.HAD_FILE_META_DATA;
                    playButton.setVisibility(View.VISIBLE );
                    dismissProgress();

                    //send meta-data to API
                    new TorrentSubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, torrentMetaInfo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Submit torrent data
     */
    class TorrentSubmitTask extends AsyncTask<TorrentMetaInfo, Void, Exception> {

        private TorrentSubmitTask() {}

        @Override
        protected Exception doInBackground(TorrentMetaInfo... params) {
            // Errors are swallowed and null is always returned, so a failed submission never
            // reaches the user.
            return submit(params);
        }
        protected Exception submit(TorrentMetaInfo... params) {
            try {
                String publisher = Reporter.getPublisher(VideoActivity.this);
                // The signature hashes the colon-joined movieId, a fixed number, the API key and
                // the publisher, in the form movieId:207211:API_KEY:publisher, and the same fixed
                // number is sent with the request.
                String signature = Hasher.hash(String.format("%s:%s:%s:%s", movieId, 207211, ApiClient.API_KEY, publisher));
                apiClient.submitTorrent(movieId, signature, params[0], 207211, publisher).execute().body(); //throws call exception
            } catch (Exception ex) {
            }
            return null;
        }
    }

    /**
     * Load movie info from API
     */
    class MovieInfoTask extends AsyncTask<String, Void, Exception> {

        private MovieInfoTask() {}

        @Override
        protected void onPreExecute() {
            // Opens the first progress dialog with cancelable false, so it has no stop button
            // while info loads.
            showProgress(getString(R.string.fetch_movie_info), false);
        }
        @Override
        protected Exception doInBackground(String... params) {
            return fetch(params);
        }
        @Override
        protected void onPostExecute(Exception result) {
            showResult(result);
        }

        /**
         * Fetch movie info by ID from API
         */
        protected Exception fetch(String... params) {
            // An empty id skips the request and returns null. A success code stores the result,
            // marks the search as SUCCESS, and downloads the poster only when its URL is longer
            // than five characters; a different code leaves resultInfo null. Any exception marks
            // the search as ERROR and is returned.
            Exception exception = null;

            if (!params[0].isEmpty()) {
                try {
                    String publisher = Reporter.getPublisher(VideoActivity.this);
                    String signature = Hasher.hash(String.format("%s:%s:%s:%s", params[0], 207211, ApiClient.API_KEY, publisher));

                    ApiResponse<ResultInfo> response = apiClient.getMovieInfo(params[0], 207211, signature, publisher).execute().body(); //throws call exception

                    if (response.getCode().equals(ResultCode.SUCCCESS)) {
                        resultInfo = response.getExData();
                        searchState = SearchTorrentActivityFragment.SearchState.SUCCESS;

                        //download movie poster
                        MovieInfo mi = resultInfo.getMovieInfo();
                        if (!mi.Poster.isEmpty() && mi.Poster.length() > 5) {
                            URL url = new URL(mi.Poster);
                            // try-with-resources closes the connection's stream even when decoding
                            // fails.
                            try (InputStream in = url.openConnection().getInputStream()) {
                                posterBitmap = BitmapFactory.decodeStream(in);
                            }
                        }
                    }
                } catch (Exception ex) {
                    searchState = SearchTorrentActivityFragment.SearchState.ERROR;
                    exception = ex;
                }
            }

            return exception;
        }
        /**
         * UI thread
         */
        protected void showResult(Exception ex) {
            // Works from resultInfo rather than the exception passed in. Content whose first
            // category lacks "video" stops here with the unsupported-format dialog. Otherwise the
            // poster and title are shown, and file metadata from the API skips resolving, while a
            // missing or empty list starts TorrentResolveTask on torrentUri, leaving the progress
            // dialog open until it finishes.
            try {
                if (resultInfo != null) {
                    if (!resultInfo.getCategory1().toLowerCase().contains("video")) {
                        showUnsupportedFormat();
                        dismissProgress();
                        return;
                    } else {
                        MovieInfo movieInfo = resultInfo.getMovieInfo();
                        if (movieInfo != null) {
                            if (posterBitmap != null)
                                posterView.setImageBitmap(posterBitmap);
                            else
                                posterView.setVisibility(View.INVISIBLE);
                            if (movieInfo.Title != null && !movieInfo.Title.isEmpty()) {
                                toolbar.setTitle(movieInfo.Title);
                            }else {
                                toolbar.setTitle(resultInfo.getName());
                            }
                        } else {
                            toolbar.setTitle(resultInfo.getName());
                        }
                    }
                    seedsCount = resultInfo.getSeeds();
                }

                if (resultInfo != null && resultInfo.getMetaInfo() != null && resultInfo.getMetaInfo().getFiles().size() > 0) {
                    torrentMetaInfo = resultInfo.getMetaInfo();

                    //update view state, if torrent link valid, setup play button
                    fileState = FileState.HAD_FILE_META_DATA;
                    playButton.setVisibility(View.VISIBLE);
                    dismissProgress();
                } else {
                    // Stored in the field so that onDestroy can cancel it if the activity closes
                    // first.
                    resolveTask = new TorrentResolveTask();
                    resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, torrentUri);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
