package com.velravan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velravan.R;
import com.velravan.SettingsActivity;
import com.velravan.hub.HubServer;
import com.velravan.services.FirebaseIDService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HubIntegrationClientTest {

    private HubServer hub;
    private final HubIntegrationClient client = HubIntegrationClient.getInstance();

    @Before
    public void startHub() throws Exception {
        hub = new HubServer(0);
        useHub(hub);
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    static void useHub(HubServer hub) {
        RuntimeEnvironment.getApplication().getSharedPreferences("hub", Context.MODE_PRIVATE).edit()
                .putString(HubIntegrationClient.KEY_ADDRESS, hub.address()).apply();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void tokenRefreshSendsNewTokenUnderSavedId() throws Exception {
        client.saveUID("home-1");
        client.setShouldUpdateToken();
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceIdService.getToken();
        await(() -> token.equals(hub.tokens().get("home-1")));
        await(() -> !client.isShouldUpdateToken());
    }

    @Test
    public void failedUpdateIsFlaggedAndRetrySendsIt() throws Exception {
        int port = Integer.parseInt(hub.address().replaceAll(".*:(\\d+)/.*", "$1"));
        hub.stop();
        client.saveUID("home-1");
        client.updateTokens();
        await(client::isShouldUpdateToken);

        hub = new HubServer(port);
        client.updateTokens();
        await(() -> hub.tokens().containsKey("home-1"));
        await(() -> !client.isShouldUpdateToken());
    }

    @Test
    public void emptyIdSendsNothingAndDropsPendingUpdate() throws Exception {
        client.setShouldUpdateToken();
        client.updateTokens();
        assertFalse(client.isShouldUpdateToken());
    }

    @Test
    public void settingsShowsSavedIdAndEnteringOneLinksThePhone() throws Exception {
        client.saveUID("home-1");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.hub_id);
        assertEquals("home-1", field.getText().toString());

        field.setText(" home-2 ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String token = FirebaseInstanceIdService.getToken();
        await(() -> token.equals(hub.tokens().get("home-2")));
        assertTrue(activity.isFinishing());
    }
}
