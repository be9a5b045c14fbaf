/*
 * Lets the user rename a device. startNameSelection launches this screen for a result, and
 * onCreate fills a single-line field with the passed name or the cached one. The keyboard's done
 * action checks the trimmed text. A name shorter than three characters, or one the validator
 * rejects against the other cached devices, raises an alert and keeps the screen open; a rejected
 * clash also puts the validator's alternative name in the field. An accepted name goes back to the
 * caller through setTapped and is not written to the cache here.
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
import com.velravan.model.BLEList;
import com.velravan.utils.SMUtil;
import com.velravan.views.AddNewDeviceStep14;

public class EditNameActivity extends CommonActivity {

    /**
     * Extra key shared by the launcher and onCreate; it is private, so callers must go through
     * startNameSelection to set it.
     */
    private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String KEY_DEVICE_NAME = "device_name";
    private String mAddress = null;

    /**
     * Opens the name editor for a result with request code 1841. Returns false without launching
     * when ctx or address is null, and also when launching throws. On success the chosen name comes
     * back in the "NAME" extra with RESULT_OK.
     */
    public static boolean startNameSelection(Activity ctx, String address, String deviceName) {
        boolean result = false;

        if (address != null && ctx != null) {
            try {
                Intent intent = new Intent(ctx, EditNameActivity.class);
                intent.putExtra(DEVICE_ADDRESS, address);
                intent.putExtra(KEY_DEVICE_NAME, deviceName);

                // The request code lets the caller's onActivityResult tell this screen's result
                // apart from others it starts.
                ctx.startActivityForResult(intent, 1841);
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
        } catch (Exception e) {
            e.printStackTrace();
        }

        String passedDeviceName = getIntent().getStringExtra(KEY_DEVICE_NAME);

        final EditText field = findViewById(R.id.name);
        field.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        if (passedDeviceName == null)
            passedDeviceName = BLEDeviceCache.getNameForDevice(mAddress);
        field.setText(passedDeviceName);
        // Puts the cursor after the last character so typing continues the existing name.
        field.setSelection(field.getText().length());

        // Opens the keyboard as soon as the screen shows, since the field is the only input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps typed input at 19 characters; with the three-character minimum below, e.g. "  ab  "
        // trims to "ab" and is refused.
        FilterArray[0] = new InputFilter.LengthFilter(19);
        field.setFilters(FilterArray);
                /*listener for name done button click in keyboard */
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String nameStr = (field.getText() != null) ? field.getText().toString() : "";
                nameStr = nameStr.trim();
                if (nameStr.length() < 3) {
                    SMUtil.showAlertDialog(EditNameActivity.this, R.string.error,R.string.device_name_too_short);
                } else {
                    BLEList devices = BLEDeviceCache.devices();
                    // The device being renamed is taken out of the list handed to the validator so
                    // that its current name is not counted as a clash with itself.
                    BLEDevice b = BLEDeviceCache.getByAddress(mAddress);
                    devices.remove(b);
                    AddNewDeviceStep14.NameValidator nameValidator = new AddNewDeviceStep14.NameValidator(devices, nameStr);
                    if (!nameValidator.isValid()) {

                        String message = String.format(getString(R.string.velravan_name_exist),nameStr);
                        SMUtil.showAlertDialog(EditNameActivity.this, R.string.error,message);
                        // Replaces the text with the validator's suggestion and moves the cursor
                        // to its end, so a second done press can accept it.
                        field.setText(nameValidator.getAlternativeName());
                        field.setSelection(nameValidator.getAlternativeName().length());
                    } else {
                        setTapped(nameStr);
                        // Returns false once the screen is finishing; the true below marks the
                        // action as consumed while the screen stays open on a refused name.
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Sets RESULT_OK and then finishes, so a result reaches the caller only on this path; the back
     * arrow finishes without setting one.
     */
    private void setTapped(String name) {
        Intent intent = new Intent();
        intent.putExtra("NAME", name);
        setResult(RESULT_OK, intent);
        finish();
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

    private boolean isNameValid(String name) {
        BLEList devices = BLEDeviceCache.devices();
        for (BLEDevice device : devices) {
            if (name.equalsIgnoreCase(device.name) && !mAddress.equalsIgnoreCase(device.address)) {
                return false;
            }
        }
        return true;
    }
}
