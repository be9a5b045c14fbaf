/*
 * Maps four device icon kinds, numbered 0 to 3 as light, switch, fan and vent, to drawables and
 * name strings. fillList builds one DeviceTypeView row for each getList pair and tags it with the
 * pair's index. getIconNameStringID and a device's iconNumber use the same numbering, so the order
 * in getList must match the switch cases below. The device icon lookups return -1 for a null
 * device or an unknown number.
 */
package com.velravan.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velravan.R;
import com.velravan.views.DeviceTypeView;

public class IconFactory {
    /**
     * Lets the caller style each row as it is built and receive its clicks; both methods get the
     * row and its icon index.
     */
    public interface Listener {
        void prepareRow(DeviceTypeView row, int position);

        void onClick(DeviceTypeView row, int position);
    }

    // Pairs of (normal, selected) icon drawables
    public static int[][] getList() {
        int[][] result = new int[][]{
                {R.drawable.vec_icon_light, R.drawable.vec_icon_selected_light},
                {R.drawable.vec_icon_switch, R.drawable.vec_icon_selected_switch},
                {R.drawable.vec_icon_fan, R.drawable.vec_icon_selected_fan},
                {R.drawable.vec_icon_vent, R.drawable.vec_icon_selected_vent}
        };

        return result;
    }

    public static void fillList(Context ctx, LinearLayout layout, Listener listener) {
        try {
            int rowHeight = (int) ctx.getResources().getDimension(R.dimen.device_icon_height);
            int[][] iconList = getList();

            int iconIndex = 0;
            // iconIndex is copied into a final local so that each click handler keeps its own
            // row's index.
            for (final int[] id : iconList) {
                final int iconId = iconIndex;

                final DeviceTypeView type = new DeviceTypeView(ctx, false);
                // Passes the selected drawable as the first argument and the normal one as the
                // second.
                type.setImage(id[1], id[0]);

                type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(type, iconId);
                        }
                    }
                });

                // prepareRow runs before the row is added to the layout.
                if (listener != null) {
                    listener.prepareRow(type, iconId);
                }

                // Rows fill the layout's width and take the device_icon_height dimension,
                // truncated to whole pixels.
                layout.addView(type, ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);

                iconIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getIconNameStringID(int iconID) {
        // Any number other than 1, 2 or 3, including out-of-range ones, falls back to the light
        // name.
        int nameID = R.string.icon_light;

        switch (iconID) {
            case 1:
                nameID = R.string.icon_switch;
                break;
            case 2:
                nameID = R.string.icon_fan;
                break;
            case 3:
                nameID = R.string.icon_vent;
                break;
        }

        return nameID;
    }

    public static int getOnOffIconFromDevice(BLEDevice device) {
        int newIcon = -1;

        if (device != null) {
            // For example, iconNumber 2 with enabled true gives the fan-on drawable, while
            // iconNumber 7 leaves -1, so callers must check the result before using it.
            switch (device.iconNumber) {
                case 0:
                    newIcon = device.enabled ?
                            R.drawable.vec_light_on :
                            R.drawable.vec_light_off;
                    break;
                case 1:
                    newIcon = device.enabled ?
                            R.drawable.vec_switch_on :
                            R.drawable.vec_switch_off;
                    break;
                case 2:
                    newIcon = device.enabled ?
                            R.drawable.vec_fan_on :
                            R.drawable.vec_fan_off;
                    break;
                case 3:
                    newIcon = device.enabled ?
                            R.drawable.vec_vent_on :
                            R.drawable.vec_vent_off;
                    break;
            }
        }

        return newIcon;
    }

    public static int getOffIconFromDevice(BLEDevice device) {
        int newIcon = -1;

        if (device != null) {
            switch (device.iconNumber) {
                case 0:
                    newIcon = R.drawable.vec_light_off;
                    break;
                case 1:
                    newIcon = R.drawable.vec_switch_off;
                    break;
                case 2:
                    newIcon = R.drawable.vec_fan_off;
                    break;
                case 3:
                    newIcon = R.drawable.vec_vent_off;
                    break;
            }
        }

        return newIcon;
    }
}
