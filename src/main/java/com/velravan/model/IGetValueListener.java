/*
 * Read callback in which a timeout arrives as onRead with a null value.
 */
package com.velravan.model;

public abstract class IGetValueListener implements CommonListener {
    @Override
    public final void onTimeOut() {
        onRead(null);
    }

    public abstract void onRead(byte[] readedValue);
}
