/*
 * Pairs a button label with its click handler; each getter replaces null with a harmless default,
 * either an empty name or a listener that does nothing.
 */
package com.velravan.model;

import android.view.View;

public class BlockButton {
    private String mName;
    private View.OnClickListener mListener;

    public BlockButton(String name, View.OnClickListener listener) {
        mListener = listener;
        mName = name;
    }

    public String getName() {
        return mName == null ? "" : mName;
    }

    public View.OnClickListener getListener() {
        return mListener != null ? mListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
    }
}
