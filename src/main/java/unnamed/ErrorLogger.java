/*
 * Logs exceptions and sends signed reports to the API. ErrorReportTask runs on an AsyncTask
 * thread, signs the id, the type, API_KEY and the package name with Hasher, and calls sendReport
 * synchronously. Reporter provides the network check and the publisher name.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.j.android.ezt.MainApplication;

public class ErrorLogger {

    public static final String REPORT_TYPE = "play";

    public static void log(Exception e) {
        // String.valueOf turns a null message into "null", so the log call still gets text.
        Log.e("ErrorLogger", String.valueOf(e.getMessage()), e);
    }

    /**
     * Sends a report to the API: execute with the id and the report type.
     */
    public static class ErrorReportTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Any failure is only logged, so the task never throws; this covers too few params and
            // a null application instance before onCreate.
            try {
                String publisher = Reporter.getPublisher(MainApplication.getInstance());
                String signature = Hasher.hash(String.format("%s:%s:%s:%s", params[0], params[1], ApiClient.API_KEY, publisher));
                MainApplication.getInstance().getApiClient().sendReport(params[0], params[1], signature, publisher).execute();
            } catch (Exception e) {
                log(e);
            }
            return null;
        }
    }

    public static class Reporter {

        /**
         * Whether the app can reach its server now: the device has a connected network.
         */
        public static boolean isAllowed(Context context) {
            // getActiveNetworkInfo returns null when there is no network, and that reads as false.
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.isConnected();
        }

        public static String getPublisher(Context context) {
            return context.getPackageName();
        }

        /**
         * Only forwards the listener to streamService.setDownloadListener.
         */
        public static void attachRewardListener(StreamService streamService, RewardDownloadListener listener) {
            streamService.setDownloadListener(listener);
        }
    }
}
