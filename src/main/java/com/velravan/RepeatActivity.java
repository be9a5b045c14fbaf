package com.velravan;

import android.app.Activity;

// Skeleton: issue 6 writes it.
public class RepeatActivity extends CommonActivity {
    public static void showRepeat(Activity activity, byte days, int timerId) {
    }
}
