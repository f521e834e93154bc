/*
 * Drives VideoActivity under Robolectric against a loopback ApiServer that serves a temporary data
 * folder. Each test opens the screen with a link, then checks what it shows: title, poster and
 * movie info, the dialogs for unsupported or unreadable input, streaming through PlayerController
 * into the player, progress and stop, player choice, the storage permission, the theme and the
 * rules that close the screen. record() must run before open() so the API finds the movie. A new
 * server and folder are made around every test.
 */
package com.j.android.ezt;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.j.android.ezt.core.utils.FileIOUtils;
import com.jplatform.android.tf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import unnamed.ApiServer;
import unnamed.PlaybackProgress;
import unnamed.PlayerController;

import static com.j.android.ezt.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Gives every test a new data folder, so records, reports and submitted metadata never carry
     * over.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File data;
    private ApiServer server;
    /**
     * No <id>.json exists for this id, so ApiServer answers FAILURE; tests use it when the movie
     * record does not matter.
     */
    private static final String NO_RECORD = "magnet:?xt=urn:btih:0000";
    /**
     * Prefix for data-folder files: the record's poster URL and the unreadable-torrent link are
     * built on it.
     */
    private final String files = RuntimeEnvironment.getApplication().getString(R.string.torrent_cache_url);

    @Before
    public void startServer() throws Exception {
        data = temp.newFolder();
        // The server binds the host and port of api_url, so the app's API calls land on it;
        // stopServer frees that port for the next test.
        server = new ApiServer(RuntimeEnvironment.getApplication().getString(R.string.api_url), data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() runs the activity up to resumed, and the wait lets its loading finish. The
     * permission request it starts is then dropped, so later getNextStartedActivity calls see only
     * what the test itself triggers.
     */
    private ActivityController<VideoActivity> open(String link) {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        assertTrue(waitUntil(() -> settled(controller.get())));
        shadowOf(controller.get()).getNextStartedActivity(); //the storage permission request
        return controller;
    }

    /**
     * The API's record of the movie (Year "N/A", no plot), its poster, and its torrent in the cache.
     */
    private void record(String id, String category) throws Exception {
        // The torrent cache holds the torrent as <id>.torrent, the name serveFile looks up under
        // the data folder.
        Files.copy(new File(SWARM, id + ".torrent").toPath(), new File(data, id + ".torrent").toPath());
        // Gson reads this lenient JSON (single quotes, unquoted keys). Year 'N/A' and the missing
        // Plot are what the info dialog must show as "Unknown" and "No Description".
        Files.write(new File(data, id + ".json").toPath(), String.format("{id:'%s', name:'night.train', category1:'%s', movieInfo:{Title:'Night Train', Year:'N/A', "
                + "Runtime:'90 min', Genre:'Drama', imdbRating:'7.5', Poster:'%sposter.png'}}", id, category, files).getBytes());
        // A small real PNG, so the poster view ends up with a drawable.
        Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(data, "poster.png")));
    }

    /**
     * A missing file reads as "", so waitUntil can poll reports.txt before the file exists without
     * throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Pending transactions are run first so that a dialog just committed can be found by its tag;
     * an absent tag gives null.
     */
    private static DialogFragment shown(VideoActivity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Streaming state is read from the application's PlayerController, not from the activity.
     */
    private static PlayerController player() {
        return MainApplication.getInstance().getPlayerController();
    }

    /**
     * Opens by magnet with a record and a cached torrent, checks what the screen shows, waits for
     * the metadata the app submits, then reopens with the cached torrent gone.
     */
    @Test
    public void magnetShowsMovieResolvesFromCacheSubmitsAndNextOpenSkipsTheDownload() throws Exception {
        String hash = share("Night Train.mkv");
        record(hash, "Movies/Video");
        VideoActivity activity = open("magnet:?xt=urn:btih:" + hash).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Night Train", toolbar.getTitle());
        assertNotNull(((ImageView) activity.findViewById(R.id.poster)).getDrawable());
        assertTrue(playVisible(activity));
        // ApiServer stores the body of a /torrent request as <id>.meta.json, so this file shows
        // the metadata was submitted.
        assertTrue(waitUntil(() -> new File(data, hash + ".meta.json").exists()));

        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.btn_info));
        View info = shown(activity, "movie_info").getDialog().getWindow().getDecorView();
        // The line is year · runtime · genre, and Year 'N/A' is shown as Unknown.
        assertEquals("Unknown · 90 min · Drama", text(info, R.id.movie_extra));
        assertEquals("No Description", text(info, R.id.movie_plot));

        // With the cached torrent gone, the reopen can only get the files from the metaInfo that
        // ApiServer now adds to the record.
        new File(data, hash + ".torrent").delete();
        // The in-app scheme with an upper-case hash must still reach the record saved under hash,
        // because ApiServer looks up <id>.json by file name.
        activity = open(activity.getString(R.string.intent_inapp) + ":?xt=urn:btih:" + hash.toUpperCase()).get();
        assertTrue(playVisible(activity));
        assertNull(dialog(activity));
    }

    /**
     * Each case pairs a link with the tag of the dialog it must raise: the Audio category is
     * unsupported, and bad.torrent cannot be parsed. Pressing OK must finish the screen.
     */
    @Test
    public void unsupportedCategoryAndUnreadableTorrentShowDialogsWhoseOkCloses() throws Exception {
        String hash = share("Song.mp3");
        record(hash, "Audio");
        Files.write(new File(data, "bad.torrent").toPath(), "not bencode".getBytes());
        String[][] cases = {{"magnet:?xt=urn:btih:" + hash, "TAG_UNSUPPORTED_DIALOG"}, {files + "bad.torrent", "TAG_ERROR_DIALOG"}};
        for (String[] test : cases) {
            VideoActivity activity = open(test[0]).get();
            ((AlertDialog) shown(activity, test[1]).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(waitUntil(activity::isFinishing));
        }
    }

    /**
     * A two-file pack: the first pick is the .vob, which is refused, and the second is the mp4.
     * The mp4 is then copied by PlayerController into the stream dir, handed to the player,
     * reported and tracked, and released when the player returns.
     */
    @Test
    public void playPicksAFileStreamsItToThePlayerReportsAndReleases() throws Exception {
        String hash = share("Pack", "extras/menu.vob", "vob", "movie.mp4", "0123456789abcdefghij");
        record(hash, "Video");
        ActivityController<VideoActivity> controller = open("magnet:?xt=urn:btih:" + hash);
        VideoActivity activity = controller.get();
        for (int i = 0; i < 2; i++) { //the .vob is refused
            activity.findViewById(R.id.play_button).performClick();
            ListView list = shown(activity, "TAG_VIDEO_FILES_DIALOG").getDialog().findViewById(R.id.file_list);
            // In pass i the file at index i is picked, in the torrent's file order: 0 is the .vob,
            // 1 the mp4.
            assertEquals(i == 0 ? "Pack/extras/menu.vob" : "Pack/movie.mp4", list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
        }
        assertNotNull(shown(activity, "TAG_UNSUPPORTED_DIALOG"));
        // The copy runs on the Download thread and the URL is posted back to the main looper, so
        // the player start has to be awaited.
        assertTrue(waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Night Train", player.getStringExtra("title"));
        // The url is a file: URI of the copy in the stream dir, and reading back all 20 bytes
        // shows the whole file was copied.
        assertEquals("0123456789abcdefghij", read(new File(Uri.parse(player.getStringExtra("url")).getPath())));
        // ApiServer appends one "<id> <v>" line per /report request, so two requests with v=play
        // are expected.
        assertTrue(waitUntil(() -> read(new File(data, "reports.txt")).equals(hash + " play\n" + hash + " play\n")));
        String events = ShadowLog.getLogsForTag("AnalyticsTracker").toString();
        assertTrue(events.contains("name=night.train, title=Night Train, id=" + hash + ", file=movie.mp4}"));
        assertTrue(events.contains("REWARD {country=US, ad=interstitial}"));
        // The ad stubs only log, so these log lines are the only sign that the interstitial was
        // loaded and Unity Ads initialised with these ids.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").toString().contains("load interstitial_stream"));
        assertTrue(ShadowLog.getLogsForTag("UnityAds").toString().contains("initialize stream_game"));

        // -1 is RESULT_OK; coming back from the player must stop the stream.
        shadowOf(activity).receiveResult(player, -1, null);
        assertFalse(player().isStreaming());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying the screen must leave the stream dir empty, with the copied file and its
        // folder removed.
        assertEquals(0, FileIOUtils.getStreamDir(activity).list().length);
    }

    /**
     * Opens the torrent straight from a file URI. Progress is fed by hand: 75 and then 101 must
     * read "Buffering 99%", so the shown percent is capped at 99. The dialog's cancel button must
     * stop the controller.
     */
    @Test
    public void progressFollowsThePercentAndStopReleasesTheStream() throws Exception {
        VideoActivity activity = open(Uri.fromFile(new File(SWARM, share("One", "a.mp4", "ab") + ".torrent")).toString()).get();
        activity.findViewById(R.id.play_button).performClick();
        ProgressDialog progress = (ProgressDialog) shown(activity, "spinner_progress").getDialog();
        activity.onProgressUpdate(null, new PlaybackProgress(75));
        activity.onProgressUpdate(null, new PlaybackProgress(101));
        assertEquals("Buffering 99%", shadowOf(progress).getMessage().toString());
        assertTrue(player().isStreaming());
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitUntil(() -> !player().isStreaming()));
    }

    /**
     * PlayerController.stream looks for <hash>.torrent in its swarm folder only when play is
     * pressed. Deleting it after the screen opened makes it post onStreamError, and that must show
     * the error snackbar.
     */
    @Test
    public void aTorrentMissingFromTheSwarmShowsTheErrorSnackbar() throws Exception {
        File torrent = new File(SWARM, share("Gone.mp4") + ".torrent");
        VideoActivity activity = open(Uri.fromFile(torrent).toString()).get();
        torrent.delete();
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null));
        assertEquals(activity.getString(R.string.error_occur), text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    /**
     * With the box clicked and no VLC installed, a ready URL opens the system chooser. On a new
     * screen the box starts unchecked, and once it is clicked with VLC installed the URL goes
     * straight to VLC's package.
     */
    @Test
    public void playerChoiceFollowsTheSavedDefaultPlayerBoxAndVlc() {
        VideoActivity activity = open(NO_RECORD).get();
        activity.findViewById(R.id.default_chbx).performClick();
        activity.onUrlReady("file:///movie.mp4");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity = open(NO_RECORD).get();
        assertFalse(((CheckBox) activity.findViewById(R.id.default_chbx)).isChecked());
        activity.findViewById(R.id.default_chbx).performClick();
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(activity.getPackageManager()).installPackage(vlc);
        activity.onUrlReady("file:///movie.mp4");
        assertEquals("org.videolan.vlc", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * The video view is the content's only child; completion must close the player.
     */
    @Test
    public void inAppPlayerPlaysTheUrlUnderTheTitleAndClosesAtTheEnd() {
        Intent intent = new Intent().putExtra("url", "file:///movie.mp4").putExtra("title", "Night Train");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Night Train", player.getSupportActionBar().getTitle());
        assertEquals("file:///movie.mp4", shadowOf(video).getVideoURIString());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    /**
     * The flag is static, so it is cleared before the screen opens to force the request. The
     * result arrives with empty arrays, yet the flag turns true, so the activity reads the grant
     * itself rather than from the result.
     */
    @Test
    public void storagePermissionIsAskedAndTheGrantRecorded() {
        VideoActivity.storagePermissionGranted = false;
        VideoActivity activity = open(NO_RECORD).get();
        // The permission sits at index 1, so the request asks for more than one permission.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertFalse(VideoActivity.storagePermissionGranted);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(VideoActivity.storagePermissionGranted);
    }

    /**
     * commit() writes the preference before the screen opens. In the dark theme isLightTheme
     * resolves to 0.
     */
    @Test
    public void darkThemePreferencePicksTheDarkTheme() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("dark_theme", true).commit();
        TypedValue light = new TypedValue();
        open(NO_RECORD).get().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    /**
     * Each case changes one condition: an Indian SIM alone, then a US SIM with no active network.
     * Either one must close a screen opened without a link.
     */
    @Test
    public void screenClosesInIndiaOrWithoutNetwork() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("in");
        assertTrue(Robolectric.buildActivity(VideoActivity.class).setup().get().isFinishing());
        shadowOf(telephony).setSimCountryIso("us");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(Robolectric.buildActivity(VideoActivity.class).setup().get().isFinishing());
    }
}
