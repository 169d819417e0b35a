package city.shortcut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShortcutBackupAgentTest {

    /** The agent logs this once the web view's loadUrl of its script has returned. */
    private static final String LOADED = "notifyClearDiagnosticLocalStorage: Executing setClearDiagnosticLocalStorageFlagJavascript done.";

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("ShortcutBackupAgent").stream().filter(item -> item.msg.startsWith(message)).count();
    }

    /** Starts the app and lets its start page finish loading. */
    private static Page start() {
        Page page = new Page(Page.launchIntent());
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, shadowOf(page.webView).getLastLoadedUrl(), null);
        client.onPageFinished(page.webView, shadowOf(page.webView).getLastLoadedUrl());
        return page;
    }

    @Test
    public void aFinishedRestoreIsToldToTheWebViewOnceOnTheNextStart() {
        Robolectric.setupBackupAgent(ShortcutBackupAgent.class).onRestoreFinished();

        Page page = start();

        // The flag is set in the start page once it has loaded, not in the page that it replaces.
        assertEquals("javascript:window.clearDiagnosticLocalStorageFlag = true;", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(1, logged(LOADED));
        assertEquals(0, logged("notifyClearDiagnosticLocalStorage: Error"));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("shortcutBackupAgent", 0).contains("onRestoreFinished"));

        start();

        assertEquals(1, logged(LOADED));
    }

    @Test
    public void aStartWithNoRestoreTellsTheWebViewNothing() {
        start();

        assertEquals(0, logged("notifyClearDiagnosticLocalStorage"));
    }
}
