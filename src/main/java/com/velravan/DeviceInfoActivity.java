/*
 * Shows device details (a fixed app version, the firmware version passed in by the caller and a
 * factory-reset row) and can reset the device. A caller starts it through show(), which puts the
 * address and version into intent extras and starts the activity for a result. onCreate reads
 * those extras into mAddress and mVersion, then fills the rows. Tapping the reset row asks for
 * confirmation and then starts a reset through BLECoordinator. Every listener callback that ends
 * the flow removes the device from BLEDeviceCache, returns RESULT_OK and finishes the screen.
 */
package com.velravan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.views.InfoRow;

public class DeviceInfoActivity
    extends CommonActivity
{
    /**
     * Extra keys shared by show() and onCreate, so both sides must use these same constants for
     * the values to arrive.
     */
    private static final String ADDRESS = "ADDRESS"; //String //address of the device
    private static final String VERSION = "VERSION"; //String //version to show on screen

    /**
     * Stays null when the ADDRESS extra is absent, and resetDevice then skips the reset.
     */
    private String mAddress;
    private String mVersion;

    public DeviceInfoActivity()
    {
        mAddress = null;
        mVersion = null;
    }

    // ===========================================================
    // Public Methods
    // ===========================================================

    public static boolean show(Activity act, String address, String version)
    {
        // Any exception while building or starting the intent is printed and swallowed, so the
        // caller only learns of failure through a false return.
        boolean shown = false;
        try
        {
            Intent intent = new Intent(act, DeviceInfoActivity.class);
            intent.putExtra(ADDRESS, address);
            intent.putExtra(VERSION, version);

            // The caller can recognise this screen's result by Utils.REQUEST_RESET_CODE when the
            // result comes back.
            act.startActivityForResult(intent, Utils.REQUEST_RESET_CODE);
            shown = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return shown;
    }

    // ===========================================================
    // Overrides/Overloads
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        try
        {
            // getStringExtra returns null for a missing key rather than throwing, so a missing
            // extra just leaves the field null.
            mAddress = getIntent().getStringExtra(ADDRESS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            mVersion = getIntent().getStringExtra(VERSION);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Each row is looked up and checked for null, so a layout without one of these rows still
        // opens without error.
        InfoRow app = findViewById(R.id.row_app_version);
        if (app != null)
        {
            // build flavor check: the development flavor also shows the version code
            if ("production".equals("dev"))
            {
                app.setValue("2.6.5 (2650)");
            }
            else
            {
                // The version text is written into the code here and is not read from the
                // installed package.
                app.setValue("2.6.5");
            }
        }

        InfoRow firm = findViewById(R.id.row_version);
        if (firm != null)
        {
            // Shows whatever version string the caller passed, which may be null if show() was
            // given null.
            firm.setValue(mVersion);
        }

        InfoRow reset = findViewById(R.id.row_reset);
        if (reset != null)
        {
            // The tap only opens the confirmation step, and nothing is reset until that dialog's
            // listener runs.
            reset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    resetDevice();
                }
            });
        }
    }

    private void resetDevice()
    {
        // The listener passed here is where the actual reset begins, after the user answers the
        // factory-reset question.
        Utils.showAlertQuestion(this,
                                R.string.factory_reset_q,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        // If checkBleAndShowAlert returns false, nothing further
                                        // happens and the screen stays open.
                                        if (checkBleAndShowAlert())
                                        {
                                            // Copied into a local that is never reassigned, so the
                                            // nested anonymous listeners below can read it when
                                            // deleting the cache entry.
                                            String address = mAddress;
                                            String.format(getString(R.string.auth_error),
                                                          BLEDeviceCache.getNameForDevice(mAddress));
                                            // A null or empty address ends the flow quietly: no
                                            // loading state, no reset and no result.
                                            if (address != null && address.length() > 0)
                                            {
                                                setLoading(true);

                                                // The same device object is used for the first
                                                // attempt and for the retry.
                                                final BLEDevice device = BLEDeviceCache.getByAddress(mAddress);

                                                // on failure the reset is retried once; the device is removed either way
                                                BLECoordinator.resetDevice(device, new IValueListener()
                                                {
                                                    @Override
                                                    public void onAuthFailed()
                                                    {
                                                        // Loading is cleared before finishing so the
                                                        // indicator does not stay up while the screen
                                                        // closes.
                                                        setLoading(false);
                                                        BLEDeviceCache.deleteDevice(address);
                                                        // Returning the launching intent gives the caller
                                                        // back the ADDRESS and VERSION extras from show().
                                                        // For example, a reset of a device shows up as
                                                        // RESULT_OK carrying that device's address.
                                                        Intent resultIntent = getIntent();
                                                        setResult(RESULT_OK, resultIntent);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onFinish(boolean isSuccessful)
                                                    {
                                                        // Only a successful first attempt finishes here, and
                                                        // a failed one falls through to the second attempt.
                                                        if (isSuccessful)
                                                        {
                                                            setLoading(false);
                                                            BLEDeviceCache.deleteDevice(address);
                                                            Intent resultIntent = getIntent();
                                                            setResult(RESULT_OK, resultIntent);
                                                            finish();
                                                        }
                                                        else
                                                        {
                                                            // The second attempt's listener ignores
                                                            // isSuccessful, so this is the last try.
                                                            BLECoordinator.resetDevice(device, new IValueListener()
                                                            {
                                                                @Override
                                                                public void onAuthFailed()
                                                                {
                                                                    setLoading(false);
                                                                    BLEDeviceCache.deleteDevice(address);
                                                                    Intent resultIntent = getIntent();
                                                                    setResult(RESULT_OK, resultIntent);
                                                                    finish();
                                                                }

                                                                @Override
                                                                public void onFinish(boolean isSuccessful)
                                                                {
                                                                    // Both outcomes of the second attempt are handled
                                                                    // the same way as an auth failure.
                                                                    setLoading(false);
                                                                    BLEDeviceCache.deleteDevice(address);
                                                                    Intent resultIntent = getIntent();
                                                                    setResult(RESULT_OK, resultIntent);
                                                                    finish();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
    }

    @Override
    public void onCreateActionBar(ViewGroup viewGroup)
    {
        // attachToRoot is true, so the action bar layout is added straight into viewGroup and its
        // views can be found there.
        getLayoutInflater().inflate(R.layout.actionbar_device_info, viewGroup, true);
        ImageView img = viewGroup.findViewById(R.id.back_button);
        // A null theme resolves the drawable without theme attributes.
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));

        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Finishing without setResult leaves Android's default result, RESULT_CANCELED, so
                // the caller can tell that no reset happened.
                finish();
            }
        });

        TextView title = viewGroup.findViewById(R.id.title);
        // toUpperCase() without an argument uses the default locale, so the title's casing follows
        // the device language.
        title.setText(getString(R.string.info_device_screen).toUpperCase());

        // The font is loaded from the app's assets under the name "roboto_regular" each time the
        // action bar is built.
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
    }
}
