/*
 * Stand-in for Google's push-token server, which can't be had: FirebaseInstanceId.getInstance()
 * hands out this phone's instance, whose getToken returns the current push token (made on first
 * use). refresh makes a new token and, as the platform does, calls onTokenRefresh of the app's
 * instance-id service (the one for com.google.firebase.INSTANCE_ID_EVENT).
 * Registered in robolectric.properties.
 */
package com.velravan.platform;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

@Implements(FirebaseInstanceId.class)
public class ShadowTokenServer {
    private static String token;

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    protected String getToken() {
        synchronized (ShadowTokenServer.class) {
            if (token == null) token = UUID.randomUUID().toString();
            return token;
        }
    }

    /** A new push token for the phone; the app's instance-id service is told of it. */
    public static void refresh(Context context) throws ClassNotFoundException {
        synchronized (ShadowTokenServer.class) {
            token = UUID.randomUUID().toString();
        }
        ResolveInfo r = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()), 0);
        ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(r.serviceInfo.name).asSubclass(Service.class)).create();
        ((FirebaseInstanceIdService) service.get()).onTokenRefresh();
        service.destroy();
    }
}
