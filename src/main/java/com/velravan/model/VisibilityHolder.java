/*
 * Keeps a rolling window of the newest visibility samples for one named device, along with the
 * time of the last sample. add drops the oldest sample once eight are stored. isInRange asks
 * whether any stored sample is true, and canOperate asks the same of only the newest four. All
 * list access locks on the list itself.
 */
package com.velravan.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VisibilityHolder {

    private static final int VISIBILITY_SIZE = 8; // Watch for long, or not long detection
    private static final int CAN_OPERATE_SIZE = 4;

    /**
     * Marked transient, so Java serialization skips the samples.
     */
    private transient List<Boolean> visibility = new ArrayList<>();
    /**
     * Set on every add, in milliseconds since the epoch; clear does not reset it.
     */
    private long timestamp = 0;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public void add(boolean visibility) {
        synchronized (this.visibility) {
            if (this.visibility.size() >= VISIBILITY_SIZE) {
                this.visibility.remove(0);
            }
            this.visibility.add(visibility);
        }
        timestamp = System.currentTimeMillis();
    }

    public boolean isInRange() {
        synchronized (visibility) {
            for (int i = 0; i < visibility.size(); i++) {
                if (visibility.get(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canOperate() {
        synchronized (visibility) {
            int size = visibility.size();
            int op = 0;
            Log.i("SWM_" + VisibilityHolder.class.getSimpleName(), this.toString());
            if (size == 0) {
                return false;
            }
            // Checks only the last four samples, or all of them when there are fewer. With eight
            // samples, for example, it checks indexes 4 to 7.
            int start = size > CAN_OPERATE_SIZE ? size - CAN_OPERATE_SIZE : 0;
            for (int i = start; i < size; i++) {
                op |= visibility.get(i) ? 1 : 0;
            }

            return (op & 1) != 0;
        }
    }

    public void clear() {
        synchronized (visibility) {
            visibility.clear();
        }
    }

    @Override
    public String toString() {
        synchronized (visibility) {
            return (name == null ? "noname" : name) + " Visibility array: " + visibility;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }
}
