/*
 * Tests how HubIntegrationClient sends the phone's Firebase token to a hub under a saved id.
 * HubServer listens on the port taken from the app's hub_address string. Its tokens() map shows
 * what arrived, and await polls it in real time. The client is a shared singleton whose
 * shouldUpdateToken flag marks a send that is still pending. The flag is expected to be set when
 * the hub is down, and when the phone is offline during a token refresh. It is expected to be
 * cleared after a successful send and when updateTokens runs with the id the
 * emptyIdDropsPendingUpdate test leaves. MainActivity starting and an id entered in
 * SettingsActivity are the other paths that send the token.
 */
package com.velravan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velravan.MainActivity;
import com.velravan.R;
import com.velravan.SettingsActivity;
import com.velravan.hub.HubServer;
import com.velravan.platform.ShadowTokenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HubIntegrationClientTest {

    private HubServer hub;
    /**
     * A singleton, so a saved id and the pending flag may carry over between tests. Each test
     * saves the id it relies on.
     */
    private final HubIntegrationClient client = HubIntegrationClient.getInstance();

    @Before
    public void startHub() throws Exception {
        // The stand-in hub where the app's hub_address string points, as the launcher's --hub starts it.
        hub = new HubServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.hub_address)).getPort());
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    /**
     * Polls every 20 ms for up to 30 s of wall-clock time, because the hub receives requests on
     * its own threads. The final assert fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void tokenRefreshSendsNewTokenUnderSavedId() throws Exception {
        client.saveUID("home-1");
        // Marks an update as pending, so the test can see it cleared once the hub has the token.
        client.setShouldUpdateToken();
        ShadowTokenServer.refresh(RuntimeEnvironment.getApplication());
        String token = FirebaseInstanceId.getInstance().getToken();
        // The hub must hold the refreshed token under the saved id "home-1".
        await(() -> token.equals(hub.tokens().get("home-1")));
        await(() -> !client.isShouldUpdateToken());
    }

    @Test
    public void updateWithNoHubRunningIsFlagged() throws Exception {
        // With the hub stopped, the send fails and the client must set the pending flag.
        hub.stop();
        client.saveUID("home-1");
        client.updateTokens();
        await(client::isShouldUpdateToken);
    }

    @Test
    public void offlineRefreshIsDeferredAndSentByMainActivityOnNextStart() throws Exception {
        client.saveUID("home-1");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the phone look offline, and the refresh must only set the
        // flag, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowTokenServer.refresh(RuntimeEnvironment.getApplication());
        assertTrue(client.isShouldUpdateToken());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Setting up MainActivity with Wi-Fi back must send the deferred token.
        Robolectric.buildActivity(MainActivity.class).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        await(() -> token.equals(hub.tokens().get("home-1")));
    }

    @Test
    public void emptyIdDropsPendingUpdate() throws Exception {
        client.setShouldUpdateToken();
        client.updateTokens();
        // Checked straight after the call with no wait, so dropping the pending update happens
        // synchronously.
        assertFalse(client.isShouldUpdateToken());
    }

    @Test
    public void settingsShowsSavedIdAndEnteringOneLinksThePhone() throws Exception {
        client.saveUID("home-1");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.hub_id);
        assertEquals("home-1", field.getText().toString());

        // The id is typed with surrounding spaces and must reach the hub as "home-2", so it is
        // trimmed before use.
        field.setText(" home-2 ");
        // Pressing Done on the keyboard saves the id and links the phone, and the activity is
        // expected to finish.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String token = FirebaseInstanceId.getInstance().getToken();
        await(() -> token.equals(hub.tokens().get("home-2")));
        assertTrue(activity.isFinishing());
    }
}
