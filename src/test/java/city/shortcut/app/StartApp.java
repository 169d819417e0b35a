/*
 * Starts the app like the other tests but asserts nothing. It prints the loaded URL and each
 * registered plugin's service and class, so a run shows what the launch configured.
 */
package city.shortcut.app;

import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does, under Robolectric: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Page page = new Page(Page.launchIntent());
        System.out.println("Loaded: " + shadowOf(page.webView).getLastLoadedUrl());
        for (PluginEntry entry : page.cordovaWebView().getPluginManager().getPluginEntries()) {
            System.out.println("Plugin: " + entry.service + " -> " + entry.pluginClass);
        }
    }
}
