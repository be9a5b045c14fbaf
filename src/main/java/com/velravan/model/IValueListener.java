/*
 * Result callbacks in which a timeout is reported as onFinish(false).
 */
package com.velravan.model;

public abstract class IValueListener implements CommonListener {
    @Override
    public final void onTimeOut() {
        onFinish(false);
    }

    public abstract void onFinish(boolean success);
    public abstract void onAuthFailed();
}
