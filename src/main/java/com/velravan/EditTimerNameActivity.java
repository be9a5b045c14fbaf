/*
 * Edits the name of one of a cached device's timers. onCreate looks up the device by the address
 * in the intent and shows timersNames at the given timer id. The keyboard's done action validates
 * the trimmed text against the device's other timer slot. Unlike the device name screen, an
 * accepted name is written straight into the device's array and the cache is synchronised before
 * closing, so no result data is returned.
 */
package com.velravan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.utils.SMUtil;

public class EditTimerNameActivity extends CommonActivity {

    private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String TIMER_ID = "TIMER_ID";
    private BLEDevice device;
    private String mAddress = null;
    /**
     * Defaults to 1, the value also used when the extra is missing or reading the intent throws.
     */
    private int mTimerId = 1;


    /**
     * Opens the timer name editor for a result with request code 2439. Returns false without
     * launching when ctx or address is null, and also when launching throws.
     */
    public static boolean startEditTimerName(Activity ctx, String address, int timerID) {
        boolean result = false;

        if (address != null && ctx != null) {
            try {
                Intent intent = new Intent(ctx, EditTimerNameActivity.class);
                intent.putExtra(DEVICE_ADDRESS, address);
                intent.putExtra(TIMER_ID, timerID);

                ctx.startActivityForResult(intent, 2439);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);

        try {
            mAddress = getIntent().getStringExtra(DEVICE_ADDRESS);
            // getIntExtra returns 1 when the caller passed no timer id.
            mTimerId = getIntent().getIntExtra(TIMER_ID, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Expects the cache to hold a device for this address, because its timersNames array is
        // indexed directly by the timer id below.
        device = BLEDeviceCache.getByAddress(mAddress);

        final EditText field = findViewById(R.id.name);
        field.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        field.setText(device.timersNames[mTimerId]);
        // Puts the cursor after the current name so typing appends to it.
        field.setSelection(field.getText().length());
        field.setSelection(field.getText().length());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps typed input at 19 characters; names must also be at least 3 characters after
        // trimming, checked in the listener.
        FilterArray[0] = new InputFilter.LengthFilter(19);
        field.setFilters(FilterArray);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String nameStr = (field.getText() != null) ? field.getText().toString() : "";
                nameStr = nameStr.trim();
                if (nameStr.length() < 3) {
                    SMUtil.showAlertDialog(EditTimerNameActivity.this, R.string.error,
                            R.string.timer_name_too_short);
                } else {
                    if (isNameValid(nameStr)) {
                        /**  save name and synchronise the device cache **/
                        device.timersNames[mTimerId] = nameStr;
                        BLEDeviceCache.synchronise();
                        finish();
                        // Returns false once the screen is finishing; the true below consumes the
                        // action while the alert keeps the screen open.
                        return false;
                    } else {

                        String message = String.format(getString(R.string.timer_name_exist),nameStr);
                        SMUtil.showAlertDialog(EditTimerNameActivity.this, R.string.error,message);
                    }
                }
                return true;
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
        title.setText(R.string.edit_name);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
    }

    /**
     * Compares against timer slots 1 and 2 ignoring case, skipping the slot being edited. For
     * example, when editing timer 1 while timer 2 is named "Porch", typing "PORCH" fails, but
     * retyping timer 1's own name passes.
     */
    private boolean isNameValid(String name) {
        for (int i = 1; i <= 2; i++) {
            if (name.equalsIgnoreCase(device.timersNames[i]) && i != mTimerId) {
                return false;
            }
        }
        return true;
    }
}
