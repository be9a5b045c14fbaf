package com.velravan;

import android.app.Activity;

// Skeleton: issue 6 writes it.
public class SelectIconActivity extends CommonActivity {
    public static void startIconSelection(Activity activity, String address) {
    }
}
