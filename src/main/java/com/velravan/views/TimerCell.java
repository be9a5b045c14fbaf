/*
 * Shows one timer as a list cell inflated from a layout: a large time range, a line with the name
 * and repeat days, a read-only switch, an arrow and a delete button. setTimer copies a BLETimer's
 * start and end times, repeat days and on state into those views, leaving out any part whose
 * fields are marked unset. setEdit toggles between the normal look, which shows the switch, and
 * the edit look, which shows the arrow and delete button. setDeleteListener wires the button that
 * edit mode reveals.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravan.R;
import com.velravan.model.BLETimer;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class TimerCell extends RelativeLayout {

    private TextView mHours = null;
    private TextView mInfo  = null;
    private View     mSep   = null;
    private Switch   mState = null;

    /**
     * Kept for the Utils.formatTime calls in setTimer.
     */
    private Context context;

    public TimerCell(Context context) {
        super(context);
        init(context);
    }

    public TimerCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimerCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx){
        context = ctx;
        // Attaching to this cell places the layout's views directly inside it, so the findViewById
        // calls below search them.
        LayoutInflater.from(ctx).inflate(R.layout.row_timer, this, true);

        mSep = findViewById(R.id.bot_sep);

        mHours = findViewById(R.id.timer_title);
        mHours.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "roboto_thin"));

        mInfo  = findViewById(R.id.timer_info);
        mInfo.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "roboto_thin"));
        mInfo.setTextSize(14.0f);

        ImageView arrow = findViewById(R.id.arrow);
        if (arrow != null){
            arrow.setImageDrawable(VectorDrawable.getDrawable(getContext(), R.drawable.vec_arrow_middle));
        }

        mState = findViewById(R.id.state_switch);
        if (mState != null){
            // Disabled so the user cannot toggle it; its state comes only from setTimer and
            // setChecked.
            mState.setEnabled(false);
        }
    }

    public void setSeparatorPadding(int padding){
        if (mSep != null){
            // The cast needs the separator's parent to supply margin params; the padding value is
            // in pixels.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mSep.getLayoutParams();
            params.leftMargin = padding;
            mSep.setLayoutParams(params);
        }
    }

    public void setTimer(BLETimer inTimer){
        if (inTimer != null && mHours != null){
            SpannableString start  = null;

            // The start time is shown only when neither its hour nor its minute is -1.
            if (inTimer.startHH != -1 && inTimer.startMM != -1){
                start  = Utils.formatTime(context, inTimer.startHH, inTimer.startMM);
            }

            SpannableString end = null;
            // Only the low byte of the end hour is tested, so both -1 and 255 give 0xFF and leave
            // the end out; the end minute is not checked.
            if ((inTimer.endHH & 0xFF) != 0xFF){
                end = Utils.formatTime(context, inTimer.endHH, inTimer.endMM);
            }

            mHours.setTextSize(30.0f);
            // The text is "start - end" when both exist, one time alone when only one exists, and
            // a single space when neither does.
            if (start != null && end != null){
                mHours.setText(TextUtils.concat(start, " - ", end));
            }
            else if (start != null){
                mHours.setText(start);
            }
            else if (end != null){
                mHours.setText(end);
            }
            else{
                mHours.setText(" ");
            }
        }
        else if (mHours != null){
            mHours.setText("");
        }

        if (inTimer != null && mInfo != null){
            String days = "";
            // Repeat days are listed only when startDT is positive and bit 0x04 of startST is set;
            // otherwise the "never" string is used, and the ", " join below is skipped only if the
            // day mapping returns an empty string.
            if (inTimer.startDT > 0 && (inTimer.startST & 0x04) == 0x04){
                days = Utils.mapRepeatInField(inTimer.startDT, getContext());
            }
            else {
                days = getResources().getString(R.string.never);
            }

            String name = inTimer.name;
            name += (days.length() == 0 ? "" : ", " + days);

            mInfo.setText(name);
        }
        else if (mInfo != null){
            mInfo.setText(" ");
        }

        if (inTimer != null && mState != null){
            // The switch shows on when bit 0x01 of startST is set, or when bit 0x01 of endST is
            // set and endST's low byte is not 0xFF; e.g. endST 0x01 counts, but endST 0xFF does
            // not even though its low bit is set.
            mState.setChecked((inTimer.startST & 0x01) == 0x01 || ((inTimer.endST & 0x01) == 0x01 && (inTimer.endST & 0xFF) != 0xFF));
        }
        else if (mState != null){
            mState.setChecked(false);
        }
    }

    @SuppressWarnings("ResourceType")
    public void setEdit(boolean edit){
        ImageView arrow = findViewById(R.id.arrow);
        if (arrow != null){
            arrow.setVisibility(edit ? View.VISIBLE : View.GONE);
        }

        if (mState != null){
            // INVISIBLE keeps the switch's space so the surrounding views do not shift, and alpha
            // 0 also hides it fully.
            mState.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
            mState.setAlpha(edit ? 0.0f : 1.0f);
        }

        LinearLayout info = findViewById(R.id.text_block);
        if (info != null){
            // Only the left padding changes, taken from one of two dimensions; the other three
            // sides keep their current values.
            int padding = (int)getResources().getDimension(edit ? R.dimen.timer_edit_padding : R.dimen.timer_padding);
            info.setPadding(padding, info.getPaddingTop(), info.getPaddingRight(), info.getPaddingBottom());
        }

        View del = findViewById(R.id.delete_button);
        if (del != null){
            del.setVisibility(edit ? VISIBLE : GONE);
        }
    }

    /**
     * The button is looked up on each call and is visible only in edit mode.
     */
    public void setDeleteListener(OnClickListener listener){
        View del = findViewById(R.id.delete_button);
        if (del != null){
            del.setOnClickListener(listener);
        }
    }

    public boolean isChecked(){
        return mState != null && mState.isChecked();
    }

    public void setChecked(boolean val){
        if (mState != null){
            mState.setChecked(val);
        }
    }
}
