package com.velravan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.velravan.Application;
import com.velravan.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Links this phone to the user's hub id: sends the id with the current push token to the hub, so
 * that voice-assistant commands reach the app as push messages. The id and the "update pending"
 * flag are kept in the app's preferences.
 */
public class HubIntegrationClient {
    private static final String TAG = "SWM_" + HubIntegrationClient.class.getSimpleName();
    private static final String PREFS = "hub";
    private static final String KEY_UID = "uid";
    private static final String KEY_SHOULD_UPDATE = "should_update_token";

    private static HubIntegrationClient singleton = null;

    private HubIntegrationClient() {
    }

    public static synchronized HubIntegrationClient getInstance() {
        if (singleton == null) {
            singleton = new HubIntegrationClient();
        }
        return singleton;
    }

    private SharedPreferences prefs() {
        return Application.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The empty string when no id is saved.
     */
    public String getSavedUID() {
        return prefs().getString(KEY_UID, "");
    }

    public void saveUID(String uid) {
        prefs().edit().putString(KEY_UID, uid).apply();
    }

    public boolean isShouldUpdateToken() {
        return prefs().getBoolean(KEY_SHOULD_UPDATE, false);
    }

    public void setShouldUpdateToken() {
        prefs().edit().putBoolean(KEY_SHOULD_UPDATE, true).apply();
    }

    /**
     * Sends the saved id and the current push token to the hub on a worker thread. Success clears
     * the pending flag, failure sets it. With no id saved nothing is sent and the flag is cleared.
     */
    public void updateTokens() {
        final String uid = getSavedUID();
        if (uid.isEmpty()) {
            prefs().edit().putBoolean(KEY_SHOULD_UPDATE, false).apply();
            return;
        }
        final Map<String, String> body = new HashMap<>();
        body.put("uid", uid);
        body.put("token", FirebaseInstanceId.getInstance().getToken());
        final String address = Application.getContext().getString(R.string.hub_address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(new Gson().toJson(body).getBytes("UTF-8"));
                    out.close();
                    sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Token update failed", e);
                }
                prefs().edit().putBoolean(KEY_SHOULD_UPDATE, !sent).apply();
            }
        }, "HubTokens").start();
    }
}
