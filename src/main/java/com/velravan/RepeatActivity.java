/*
 * Lets the user pick the week days on which a timer repeats, as a seven-bit mask. showRepeat
 * passes the mask and the timer id to this screen, onCreate builds one row per day from the mask,
 * and each tap flips one bit and stores the new mask as the activity result. The timer id is only
 * carried through to the result, so the caller can tell which timer the days belong to.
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

import com.velravan.model.Utils;
import com.velravan.views.InfoRow;

/**
 * One checkable row per week day (bit 0 Monday .. bit 6 Sunday). Every tap sets the result, so
 * leaving the screen hands back the byte "REPEAT" and the int "TIMERID" for request 1.
 */
public class RepeatActivity extends CommonActivity {

    private static final String DAYS = "REPEAT";
    private static final String TIMER_ID = "TIMERID";
    private static final int[] DAY_NAMES = {R.string.every_monday_short, R.string.every_tuesday_short,
            R.string.every_wednesday_short, R.string.every_thursday_short, R.string.every_friday_short,
            R.string.every_saturday_short, R.string.every_sunday_short};

    /**
     * The current day mask. It starts from the extra and changes with every tap, so the result
     * always holds the latest taps.
     */
    private byte mDays;

    public static void showRepeat(Activity activity, byte days, int timerId) {
        Intent intent = new Intent(activity, RepeatActivity.class);
        intent.putExtra(DAYS, days);
        intent.putExtra(TIMER_ID, timerId);
        activity.startActivityForResult(intent, Utils.REQUEST_REPEAT_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat);

        // A missing extra gives 0, with no day checked.
        mDays = getIntent().getByteExtra(DAYS, (byte) 0);
        // 0xff stands for "never", like no day at all.
        if (mDays == (byte) 0xff) mDays = 0;
        LinearLayout list = findViewById(R.id.days);
        for (int i = 0; i < DAY_NAMES.length; i++) {
            // Day i owns bit 1 << i, so Friday (i = 4) is bit 16.
            final int bit = 1 << i;
            final InfoRow row = new InfoRow(this);
            row.setName(getString(DAY_NAMES[i]));
            row.setCheckVisible((mDays & bit) != 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // XOR flips only this day's bit: with Monday and Wednesday set (5), a tap on
                    // Wednesday (bit 4) gives 1. The compound assignment narrows back to byte, and
                    // seven bits fit.
                    mDays ^= bit;
                    row.setCheckVisible((mDays & bit) != 0);
                    Intent intent = new Intent();
                    intent.putExtra(DAYS, mDays);
                    intent.putExtra(TIMER_ID, getIntent().getIntExtra(TIMER_ID, 0));
                    // No result is set until the first tap, so leaving before any tap hands back
                    // RESULT_CANCELED with no data. Two taps on the same row still return
                    // RESULT_OK, with the mask unchanged.
                    setResult(RESULT_OK, intent);
                }
            });
            list.addView(row);
        }
    }

    @Override
    public void onCreateActionBar(ViewGroup view) {
        getLayoutInflater().inflate(R.layout.actionbar_device, view, true);
        ImageView img = view.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes with whatever result the last tap set, if any.
                finish();
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.repeat);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
    }
}
