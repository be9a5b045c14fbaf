/*
 * Shows a progress dialog over an activity that can't be cancelled, with a light dim behind it,
 * built and shown in one call to show. show returns null when any step throws, so callers must
 * check it. In dev builds the volume-down key logs the cached and connected devices instead of its
 * usual action.
 */
package com.velravan.popover;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.velravan.R;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEList;
import com.velravan.model.Utils;
import com.velravan.utils.SMUtil;

public class HUD extends Dialog {

    private HUD(Context context, int theme) {
        super(context, theme);
    }

    public static HUD show(Activity context) {
        HUD hud = null;
        try {
            hud = new HUD(context, R.style.ProgressHUD);
            hud.setTitle("");
            hud.setContentView(R.layout.hud);
            // Back and outside touches can't close it, so the caller must dismiss the returned
            // dialog.
            hud.setCancelable(false);
            hud.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = hud.getWindow().getAttributes();
            // The gravity is set on the attributes object directly, but the dim amount takes
            // effect only once it is written back through setAttributes.
            lp.dimAmount = 0.2f;
            hud.getWindow().setAttributes(lp);
            hud.show();
        } catch (Exception e) {
            e.printStackTrace();
            hud = null;
        }
        return hud;
    }

    // In dev builds, volume-down logs the cached and connected devices
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean handled;
        if (SMUtil.isDevBuild()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                BLEList devices = BLEDeviceCache.devices();
                Log.v("SWM_HUD", "Devices: " + devices);
                Log.v("SWM_HUD", "Connected devices: " + Utils.getConnectedDevices());
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            // Outside dev builds every key gets the default dialog handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
