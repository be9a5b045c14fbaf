// Stand-in for Firebase's FirebaseInstanceIdService, which no registry serves: each start of the
// service stands for a refreshed push token and calls onTokenRefresh, after which the service
// stops itself unless a later start is still pending.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
