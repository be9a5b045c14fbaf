/*
 * Authentication callbacks in which a timeout is reported as a failure through onFail.
 */
package com.velravan.model;

public abstract class IAuthListener implements CommonListener {
    @Override
    public final void onTimeOut() {
        onFail();
    }

    public abstract void onWriteComplete();
    public abstract void onComplete(byte[] key);
    public abstract void onFail();
}
