/*
 * Asks for the device's name, starting from the proposed name after making sure no cached device
 * already uses it. When the user confirms in the field, the text is trimmed and checked for length
 * and for uniqueness before it is written to the device and the wizard moves to step 15.
 * NameValidator compares a name case-insensitively with the names that TextRecognitionUtil derives
 * from each cached device. When a name is taken, NameValidator builds the first free variant by
 * appending " 1", " 2" and so on. Going back returns to step 13 with the same device.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEList;
import com.velravan.popover.AddNewDevice;
import com.velravan.utils.SMUtil;
import com.velravan.utils.TextRecognitionUtil;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("SpellCheckingInspection")
public class AddNewDeviceStep14 extends AddNewDeviceStep {


    private static final String TAG = "SWM_" + AddNewDeviceStep14.class.getSimpleName();

    private String mName = null;
    private BLEDevice mDevice = null;
    private EditText mField = null;

    /**
     * The proposal is checked once, at construction. For example, if "Kitchen" and "Kitchen 1" are
     * both taken, mName becomes "Kitchen 2".
     */
    public AddNewDeviceStep14(String name, BLEDevice device) {

        final NameValidator validator = new NameValidator(BLEDeviceCache.devices(), name);
        if(validator.isValid()) {
            mName = name;
        } else {
            mName = validator.getAlternativeName();
        }
        mDevice = device;
    }

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        final View view = inflater.inflate(R.layout.add_device_step_14, group, false);
        try {
            // The root view must be focusable so it can take focus from the field when the
            // keyboard is dismissed after a valid name.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            final TextView text = view.findViewById(R.id.text);
            text.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));

            final EditText name = view.findViewById(R.id.name);
            name.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_regular"));
            name.setText(mName);

            // At most 19 characters can be entered or set, and this also applies to the setText
            // calls in this step.
            name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = true;

                    // A missing Editable is treated as empty text, so the length check below
                    // rejects it.
                    String value = ((name.getText() != null) ? name.getText().toString() : (""));
                    value = value.trim();

                    // The length is measured after trimming, so "  ab " counts as 2 characters and
                    // is refused.
                    if (value.length() < 3) {
                        SMUtil.showAlertDialog(getContext(), R.string.error, R.string.device_name_too_short);
                    } else {
                        //check if value unique.
                        NameValidator nameValidator = new NameValidator(BLEDeviceCache.devices(), value);
                        if(!nameValidator.isValid()){
                            String text = String.format(getContext().getString(R.string.velravan_name_exist), value);
                            SMUtil.showAlertDialog(getContext(), R.string.error, text);
                            // Offers the numbered variant, cut to the field's 19 characters, and
                            // puts the cursor at its end.
                            name.setText(nameValidator.getAlternativeName());
                            name.setSelection(name.getText().length());
                            // Returning true consumes the action, so the field and keyboard stay
                            // in place for the user to edit the offered name.
                            result = true;
                        } else {

                            // The accepted name is written straight onto the shared device, which
                            // later steps pass along.
                            if (mDevice != null) {
                                mDevice.name = value;
                            }

                            // Any failure while hiding the keyboard is only printed, and the move
                            // to step 15 still happens.
                            try {
                                name.clearFocus();
                                view.requestFocus();
                                InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Returning false after a valid name leaves the action to the default
                            // handling, since this step has already moved on.
                            result = false;
                            moveToStep(new AddNewDeviceStep15(mDevice));
                        }
                    }

                    return result;
                }
            });

            // mField is set only if everything above succeeded. onStart and the back handler use
            // it.
            mField = name;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Created...");

        return view;
    }

    @Override
    public void onStart(AddNewDevice root) {
        super.onStart(root);

        try {
            // Focuses the name field and asks for the soft keyboard as soon as the step starts.
            if (mField != null) {
                mField.requestFocus();
                InputMethodManager imm = (InputMethodManager) root.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mField, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ButtonsBlock onCreateButtons(Context cxt) {
        return null;
    }

    @Override
    public float progress() {
        // This places the wizard's progress indicator at 0.88.
        return 8.8f / 10;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public OnBackClickListener getOnBackClickListener() {
        return new OnBackClickListener() {
            @Override
            public boolean onClick() {
                // The keyboard is hidden before leaving, so it does not stay open over step 13.
                hideSoftKeyboard();

                // Goes back to the room list with this step's type and the same device. Choosing a
                // room there sets a new proposed name.
                return moveToStep(new AddNewDeviceStep13(getType(), mDevice));
            }

            private void hideSoftKeyboard() {
                mField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mField.getWindowToken(), 0);
            }
        };
    }

    private boolean isNameValid(String name) {

        BLEList cache = BLEDeviceCache.devices();
        for(BLEDevice device : cache) {
            Iterable<String> names = TextRecognitionUtil.getDeviceNames(device.name);
            for (String s : names) {
                if (name.equalsIgnoreCase(s)) return false;
            }
        }

        return true;
    }

    /**
     * Checks one name against a list of devices and, on request, finds the first free numbered
     * variant. The name is space-normalized once, in the constructor.
     */
    public static class NameValidator {

        private final BLEList devices;
        private final String name;
        private String alternativeName;

        public NameValidator(BLEList devices, String name) {
            this.devices = devices;
            this.name = StringUtils.normalizeSpace(name);
        }

        /**
         * Returns false as soon as any name derived from any device equals this name, ignoring
         * case. An empty device list gives true.
         */
        public boolean isValid() {
            for (BLEDevice device : devices) {
                Iterable<String> names = TextRecognitionUtil.getDeviceNames(device.name);
                for (String s : names) {
                    if (name.equalsIgnoreCase(s)) return false;
                }
            }

            return true;
        }

        /**
         * Computes the variant once and caches it in alternativeName. Each candidate is the
         * normalized name plus a space and a counter starting at 1, checked by a fresh validator.
         * It returns null only if every counter up to Integer.MAX_VALUE - 1 is taken.
         */
        public String getAlternativeName() {
            if (alternativeName == null) {
                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    final String newName = name + " " + i;
                    if (new NameValidator(devices, newName).isValid()) {
                        alternativeName = newName;
                        break;
                    }
                }
            }

            return alternativeName;
        }
    }
}
