// Stand-in for Firebase's FirebaseInstanceIdService, which no registry serves: each start of the
// service stands for a refreshed push token: it makes a new random token, which getToken then
// returns, and calls onTokenRefresh, after which the service stops itself unless a later start is
// still pending.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class FirebaseInstanceIdService extends Service {

    private static String token;

    /**
     * This phone's current push token; the first call makes one when no refresh has yet.
     */
    public static synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (FirebaseInstanceIdService.class) {
            token = UUID.randomUUID().toString();
        }
        onTokenRefresh();
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called on the main thread each time the service is started.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
