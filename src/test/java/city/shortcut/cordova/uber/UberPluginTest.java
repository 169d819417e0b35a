/*
 * Drives UberPlugin as the page's JavaScript would, through Page's exec and result, and checks the
 * sign-in flow. initialize sets the SDK environment and the client id and redirect that the
 * sign-in URL carries. login starts an activity for result, and the result the test feeds back
 * becomes the string that reaches the page. JUnit builds a new instance, and so a new Page, for
 * each test.
 */
package city.shortcut.cordova.uber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import city.shortcut.app.Page;
import com.uber.sdk.android.core.UberSdk;
import com.uber.sdk.core.client.SessionConfiguration;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UberPluginTest {

    private final Page page = new Page(Page.launchIntent());

    private void initialize(boolean production) throws Exception {
        String args = "[" + production + ",\"client-7\",\"shortcut://uber\"]";
        assertEquals("S01 sOK", page.result(page.exec("UberPlugin", "initialize", args)));
    }

    private Intent startedSignIn() throws Exception {
        // await polls, idling the main looper, until the plugin has started the sign-in activity,
        // which may happen after exec returns.
        return page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult()).intent;
    }

    /** The device's answer to the sign-in page, back to the activity that started it. */
    private String answer(int resultCode, String redirect) throws Exception {
        String callbackId = page.exec("UberPlugin", "login", "[]");
        Intent signIn = startedSignIn();
        // A null redirect sends back no data intent, as a cancelled sign-in does; otherwise the
        // redirect URL is the data the plugin parses.
        shadowOf(page.activity).receiveResult(signIn, resultCode, redirect == null ? null : new Intent().setData(Uri.parse(redirect)));
        return page.result(callbackId);
    }

    @Test
    public void initializeConfiguresTheSignInThatLoginStarts() throws Exception {
        initialize(false);
        page.exec("UberPlugin", "login", "[]");
        Uri signIn = startedSignIn().getData();

        assertEquals(SessionConfiguration.Environment.SANDBOX, UberSdk.getDefaultSessionConfiguration().getEnvironment());
        assertEquals("client-7", signIn.getQueryParameter("client_id"));
        assertEquals("shortcut://uber", signIn.getQueryParameter("redirect_uri"));
        assertEquals(Set.of("request", "profile"), Set.of(signIn.getQueryParameter("scope").split(" ")));
        assertEquals("code", signIn.getQueryParameter("response_type"));
    }

    @Test
    public void initializeWithoutArgumentsIsAJsonError() throws Exception {
        assertTrue(page.result(page.exec("UberPlugin", "initialize", "[]")).startsWith("F09 sJSON Exception: "));
    }

    @Test
    public void eachSignInAnswerReachesThePage() throws Exception {
        initialize(true);
        assertEquals(SessionConfiguration.Environment.PRODUCTION, UberSdk.getDefaultSessionConfiguration().getEnvironment());

        // A query carrying code gives that code as a string, while a fragment carrying an access
        // token gives the token's fields as JSON, which starts after the four characters of status
        // and space.
        assertEquals("S01 scode-42", answer(Activity.RESULT_OK, "shortcut://uber?code=code-42"));
        String token = answer(Activity.RESULT_OK, "shortcut://uber#access_token=tok-1&refresh_token=ref-1"
                + "&token_type=Bearer&expires_in=2592000&scope=profile%20request");
        JSONObject json = new JSONObject(token.substring(4));
        assertEquals("tok-1", json.getString("access_token"));
        assertEquals("ref-1", json.getString("refresh_token"));
        assertEquals("Bearer", json.getString("token_type"));
        assertEquals(2592000, json.getLong("expires_in"));
        assertEquals(Set.of("request", "profile"), Set.of(json.getString("scope").split(" ")));
        // Cancelling fails with login_cancelled, while an error parameter or an empty access token
        // both fail with login_error.
        assertEquals("F09 slogin_cancelled", answer(Activity.RESULT_CANCELED, null));
        assertEquals("F09 slogin_error", answer(Activity.RESULT_OK, "shortcut://uber?error=access_denied"));
        assertEquals("F09 slogin_error", answer(Activity.RESULT_OK, "shortcut://uber#access_token=&token_type=Bearer"));
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        assertEquals("F09 sUnrecognized command: foo", page.result(page.exec("UberPlugin", "foo", "[]")));
    }
}
