package com.velravan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the firmware-update notification (DfuService): brings the app's main screen forward.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
