package city.shortcut.app;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

/**
 * Does not back up or restore any data itself; it only records that a restore finished,
 * so that the WebView can be told to clear its diagnostic local storage on the next start.
 */
public class ShortcutBackupAgent extends BackupAgent {
    private static final String LOG_TAG = "ShortcutBackupAgent";

    /**
     * Written by onRestoreFinished and read and removed by setActivityAndWebView. Both use the
     * "shortcutBackupAgent" preferences file, so the file name and key must match in every place.
     */
    private  static final String onRestoreFinishedKey = "onRestoreFinished";

    /**
     * Loading a javascript: URL runs this script in the page currently in the WebView; it only
     * sets a global flag.
     */
    private final static String setClearDiagnosticLocalStorageFlagJavascript = "javascript:window.clearDiagnosticLocalStorageFlag = true;";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        LOG.i(LOG_TAG, "onBackup: Doing nothing.");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {

        LOG.i(LOG_TAG, "onRestore: Doing nothing.");
    }

    @Override
    public void onRestoreFinished() {
        Log.i(LOG_TAG, "onRestoreFinished: Storing onRestoreFinished.");

        // apply() writes in the background, so the flag may not be on disk when this method returns.
        SharedPreferences preferences = getSharedPreferences("shortcutBackupAgent", MODE_PRIVATE);
        preferences.edit().putBoolean(onRestoreFinishedKey, true).apply();

        Log.i(LOG_TAG, "onRestoreFinished: Storing onRestoreFinished finished.");
    }

    /**
     * Called each time a page has loaded. A set flag triggers one notification and is then removed,
     * once that notification is made, so each finished restore notifies at most once. With no flag,
     * nothing happens.
     */
    public static void setActivityAndWebView(CordovaActivity activity, final CordovaWebView webView) {
        LOG.i(LOG_TAG, "setActivityAndWebView: Starting...");

        SharedPreferences preferences = activity.getSharedPreferences("shortcutBackupAgent", Context.MODE_PRIVATE);
        boolean hasRestoreFinished = preferences.getBoolean(onRestoreFinishedKey, false);

        if (hasRestoreFinished) {
            LOG.i(LOG_TAG, "setActivityAndWebView: hasRestoreFinished: calling notifyClearDiagnosticLocalStorage.");
            // Once the WebView has been notified, remove the stored onRestoreFinished flag.
            if (notifyClearDiagnosticLocalStorage(activity, webView)) {
                activity.getSharedPreferences("shortcutBackupAgent", Context.MODE_PRIVATE).edit().remove(onRestoreFinishedKey).apply();
            }

            LOG.i(LOG_TAG, "setActivityAndWebView: hasRestoreFinished: done.");
        }
        else {
            LOG.i(LOG_TAG, "setActivityAndWebView: Nothing to do.");
        }
    }

    private static boolean notifyClearDiagnosticLocalStorage(CordovaActivity activity, final CordovaWebView webView) {
        try {
            Log.i(LOG_TAG, "notifyClearDiagnosticLocalStorage: Running window.clearDiagnosticLocalStorage() on UI thread");

            // WebView calls must run on the UI thread. runOnUiThread runs at once if already on
            // it; otherwise it posts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "notifyClearDiagnosticLocalStorage: Executing setClearDiagnosticLocalStorageFlagJavascript ...");
                    webView.loadUrl(setClearDiagnosticLocalStorageFlagJavascript);
                    Log.i(LOG_TAG, "notifyClearDiagnosticLocalStorage: Executing setClearDiagnosticLocalStorageFlagJavascript done.");
                }
            });
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "notifyClearDiagnosticLocalStorage: Error when calling window.clearDiagnosticLocalStorage()", ex);
            return false;
        }
    }
}
