/*
 * Starts MainActivity from the launcher intent through Page under Robolectric and checks what the
 * launch leaves behind. It checks the start URL in the web view, the Uber and geolocation plugins
 * registered under their service names, whether the task went to the background, and the window's
 * autofill setting.
 */
package city.shortcut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import city.shortcut.cordova.uber.UberPlugin;
import com.drarinor.cordova.plugin.googlegeolocation.GoogleGeoLocation;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheConfiguredPageWithBothPluginsInFront() {
        Page page = new Page(Page.launchIntent());

        assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView).getLastLoadedUrl());
        PluginManager plugins = page.cordovaWebView().getPluginManager();
        assertTrue(plugins.getPlugin("UberPlugin") instanceof UberPlugin);
        assertTrue(plugins.getPlugin("GoogleGeoLocation") instanceof GoogleGeoLocation);
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTheTaskBackOnlyWhenTrue() {
        // The cdvStartInBackground extra decides this: true moves the task back, and false leaves
        // it in front, as the launch with no extra does in the first test.
        assertTrue(shadowOf(new Page(Page.launchIntent().putExtra("cdvStartInBackground", true)).activity).isTaskMovedToBack());
        assertFalse(shadowOf(new Page(Page.launchIntent().putExtra("cdvStartInBackground", false)).activity).isTaskMovedToBack());
    }

    @Test
    public void theWholeWindowIsExcludedFromAutofill() {
        View decorView = new Page(Page.launchIntent()).activity.getWindow().getDecorView();

        // This value excludes the decor view and everything under it, so it covers every view in
        // the window.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, decorView.getImportantForAutofill());
    }
}
