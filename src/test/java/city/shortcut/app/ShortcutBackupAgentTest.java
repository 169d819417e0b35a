package city.shortcut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

    @Test
    public void aFinishedRestoreIsToldToTheWebViewOnceOnTheNextStart() {
        Robolectric.setupBackupAgent(ShortcutBackupAgent.class).onRestoreFinished();

        new Page(Page.launchIntent());

        assertEquals(1, logged(LOADED));
        assertEquals(0, logged("notifyClearDiagnosticLocalStorage: Error"));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("shortcutBackupAgent", 0).contains("onRestoreFinished"));

        new Page(Page.launchIntent());

        assertEquals(1, logged(LOADED));
    }

    @Test
    public void aStartWithNoRestoreTellsTheWebViewNothing() {
        new Page(Page.launchIntent());

        assertEquals(0, logged("notifyClearDiagnosticLocalStorage"));
    }
}
