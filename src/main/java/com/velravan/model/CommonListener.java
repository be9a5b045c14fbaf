/*
 * Callback base whose single method reports that an operation timed out.
 */
package com.velravan.model;

public interface CommonListener {
    void onTimeOut();
}
