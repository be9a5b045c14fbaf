/*
 * Timer-list callbacks in which a timeout arrives as onFinish(null), so receivers must accept a
 * null list.
 */
package com.velravan.model;

import java.util.List;

public abstract class IGetTimersListener implements CommonListener {
    @Override
    public final void onTimeOut() {
        onFinish(null);
    }

    public abstract void onFinish(List<BLETimer> timers);
    public abstract void onAuthFailed();
}
