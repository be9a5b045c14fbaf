/*
 * Shows a list of device icons for the device whose address the caller passes, marks that device's
 * current icon and returns the tapped icon's id. startIconSelection puts the address into the
 * intent. onCreate looks up the device's icon number in BLEDeviceCache and has IconFactory fill
 * the list, with a listener whose prepareRow marks the current icon and whose onClick returns the
 * chosen one.
 */
package com.velravan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velravan.model.BLEDeviceCache;
import com.velravan.model.IconFactory;
import com.velravan.views.DeviceTypeView;

/**
 * Lists the icons of IconFactory, the current one of the device checked. A tap returns the icon's
 * id in the "ICON" extra with RESULT_OK to the caller's request 1843.
 */
public class SelectIconActivity extends CommonActivity {

    /**
     * Intent extra key for the device address, read back only in onCreate.
     */
    private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public static void startIconSelection(Activity activity, String address) {
        Intent intent = new Intent(activity, SelectIconActivity.class);
        intent.putExtra(DEVICE_ADDRESS, address);
        activity.startActivityForResult(intent, 1843);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_icon);

        // Read once, before the list is filled, so every row compares its id against the same
        // number.
        final int current = BLEDeviceCache.getIconNumberForDevice(getIntent().getStringExtra(DEVICE_ADDRESS));
        IconFactory.fillList(this, (LinearLayout) findViewById(R.id.list_of_types), new IconFactory.Listener() {
            @Override
            public void prepareRow(DeviceTypeView row, int iconID) {
                row.setActiveBackgroundID(R.drawable.bg_icon);
                // Only a row whose id equals the device's icon number is shown active.
                row.setActive(iconID == current);
            }

            @Override
            public void onClick(DeviceTypeView row, int iconID) {
                Intent intent = new Intent();
                intent.putExtra("ICON", iconID);
                // The result is set before finish so the caller receives the icon id. Closing with
                // the back button sets nothing, and the caller gets RESULT_CANCELED with no data.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onCreateActionBar(ViewGroup view) {
        getLayoutInflater().inflate(R.layout.actionbar_device, view, true);
        ImageView img = view.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.select_icon);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
    }
}
