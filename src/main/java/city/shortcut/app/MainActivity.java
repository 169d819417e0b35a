package city.shortcut.app;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

public class MainActivity extends CordovaActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Starting Shortcut Activity");

        Bundle bundle = getIntent().getExtras();
        boolean cdvStartInBackground = false;
        if (bundle != null) {
            cdvStartInBackground = bundle.getBoolean("cdvStartInBackground", false);
        }
        // A launch carrying cdvStartInBackground=true keeps running but is moved behind other
        // apps.
        if (cdvStartInBackground) {
            moveTaskToBack(true);
        }

        // On Android 8.0 or later: exclude the whole window and its descendants from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LOG.i(TAG, "Disabling Autofill since on Android 8.0+");
            // Set on the decor view, this excludes every view in the window, the WebView included,
            // from autofill.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        loadUrl(launchUrl);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // The restore flag is a global of the page, so it is set once the start page has loaded;
        // set before, it would go with the page that the start page replaces.
        if ("onPageFinished".equals(id)) {
            LOG.i(TAG, "Setting the webview of ShortcutBackupAgent");
            // Reads the restore flag kept by ShortcutBackupAgent and passes in this activity's appView
            // as the WebView to notify.
            ShortcutBackupAgent.setActivityAndWebView(this, this.appView);
        }
        return super.onMessage(id, data);
    }
}
