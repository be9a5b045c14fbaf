/*
 * Builds a settings-style row in code: a vertical stack of a top separator, a horizontal line and
 * a bottom separator. The line holds a name label, an info icon, a stretching spacer, a value
 * slot, an arrow and a check mark. XML attributes are read once in init and set the label, value,
 * separators, icons, alert text and row type. The row type decides what fills the value slot: a
 * coloured single-line text view, a Switch, or a view the caller passes to setCustomView.
 * setCustomViewInternal owns that slot and resets mValue and mSwitch, so the value and switch
 * accessors only reach the view the current type created.
 */
package com.velravan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravan.R;
import com.wnafee.vector.compat.VectorDrawable;

public class InfoRow extends LinearLayout {

    private String           mTitle          = null;
    private String           mBody           = null;
    /**
     * Last colour given to the value text; the text branch of setType and setColor update it, and
     * getColor returns it even when the row has no text view.
     */
    private int              mColor          = Color.WHITE;
    private View             mTopSep         = null;
    private View             mBotSep         = null;
    private TextView         mName           = null;
    private TextView         mValue          = null;
    private ImageView        mArrow          = null;
    private ImageView        mCheck          = null;
    private ImageView        mInfo           = null;
    /**
     * Non-null only while the row is of switch type; every later replacement of the value slot
     * sets it back to null.
     */
    public  Switch           mSwitch         = null;
    private int              mType           = TYPE_TEXT;
    /**
     * Container for whichever value view the current type uses; it is emptied on every
     * replacement.
     */
    private RelativeLayout   mCustom         = null;

    public static final int TYPE_TEXT     = 0;
    public static final int TYPE_SWITCHER = 1;
    public static final int TYPE_CUSTOM   = 2;

    public InfoRow(Context context) {
        super(context);
        init(context, null);
    }

    public InfoRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InfoRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressWarnings("ResourceType")
    private void init(Context ctx, AttributeSet attrs){

        // Vertical order puts the separators above and below the content line.
        setOrientation(LinearLayout.VERTICAL);

        mTopSep = new View(ctx);
        mTopSep.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        addView(mTopSep, ViewGroup.LayoutParams.MATCH_PARENT, (int)ctx.getResources().getDimension(R.dimen.sep_height));

        int left  = (int)ctx.getResources().getDimension(R.dimen.info_row_padding_left);
        int right = (int)ctx.getResources().getDimension(R.dimen.info_row_padding_right);
        LinearLayout line = new LinearLayout(ctx);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(left, 0, right, 0);

        addView(line, ViewGroup.LayoutParams.MATCH_PARENT, (int) ctx.getResources().getDimension(R.dimen.height_row_info));

        mName = new TextView(ctx);
        mName.setTextColor(Color.WHITE);
        mName.setTextSize(16.0f);
        mName.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "roboto_regular"));
        line.addView(mName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mInfo = new ImageView(ctx);
        mInfo.setImageDrawable(VectorDrawable.getDrawable(ctx, R.drawable.vec_info));
        line.addView(mInfo, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A zero-width child with weight 1 takes all leftover width, which pushes the value slot,
        // arrow and check to the right edge while the name and info icon keep their natural
        // widths.
        View view = new View(ctx);
        line.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mCustom = new RelativeLayout(ctx);
        line.addView(mCustom, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mArrow = new ImageView(ctx);
        mArrow.setImageDrawable(VectorDrawable.getDrawable(ctx, R.drawable.vec_arrow_small));
        LinearLayout.LayoutParams ps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ps.leftMargin = (int)getResources().getDimension(R.dimen.info_row_arrow_padding);
        line.addView(mArrow, ps);

        mCheck = new ImageView(ctx);
        mCheck.setImageDrawable(VectorDrawable.getDrawable(ctx, R.drawable.vec_check));
        LinearLayout.LayoutParams ps1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ps1.leftMargin = (int)getResources().getDimension(R.dimen.info_row_arrow_padding);
        line.addView(mCheck, ps1);

        mBotSep = new View(ctx);
        mBotSep.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        addView(mBotSep, ViewGroup.LayoutParams.MATCH_PARENT, (int)ctx.getResources().getDimension(R.dimen.sep_height));

        TypedArray array = null;

        try{
            // indices below refer to attributes of R.styleable.InfoRowStyle
            array = attrs != null ? ctx.obtainStyledAttributes(attrs, R.styleable.InfoRowStyle) : null;

            // getString gives null for an absent attribute, so both name and value fall back to an
            // empty string; with no attributes at all they are empty from the start.
            String  name     = (array != null) ? array.getString(R.styleable.InfoRowStyle_name) : "";
                    name     = (name != null)   ? name                : "";
            mName.setText(name);

            String value = (array != null) ? array.getString(R.styleable.InfoRowStyle_value) : "";
                   value = (value != null)  ? value               : "";

            // These are the LinearLayout params that addView created for this LinearLayout, so the
            // cast holds; the margin is in pixels and the int cast truncates, e.g. 12.7 becomes
            // 12.
            LinearLayout.LayoutParams topSepParams = (LinearLayout.LayoutParams)mTopSep.getLayoutParams();
            topSepParams.leftMargin = (int) (array != null ? array.getDimension(R.styleable.InfoRowStyle_topSepMargin, 0.0f) : 0.0f);
            mTopSep.setLayoutParams(topSepParams);

            // Each separator is hidden unless its boolean attribute is true, and a row built
            // without attributes shows neither.
            mTopSep.setVisibility(array != null ? (array.getBoolean(R.styleable.InfoRowStyle_topSep, false) ? View.VISIBLE : View.GONE) : View.GONE);

            LinearLayout.LayoutParams botSepParams = (LinearLayout.LayoutParams)mBotSep.getLayoutParams();
            botSepParams.leftMargin = (int) (array != null ? array.getDimension(R.styleable.InfoRowStyle_botSepMargin, 0.0f) : 0.0f);
            mBotSep.setLayoutParams(botSepParams);

            mBotSep.setVisibility(array != null ? (array.getBoolean(R.styleable.InfoRowStyle_botSep, false) ? View.VISIBLE : View.GONE) : View.GONE);


            // Without attributes the row is text type, so it gets a text value view.
            setType(array != null ? array.getInt(R.styleable.InfoRowStyle_type, TYPE_TEXT) : TYPE_TEXT);
            // Only now does the text type's value view exist.
            setValue(value);

            mArrow.setVisibility(array != null ? (array.getBoolean(R.styleable.InfoRowStyle_arrow, false) ? View.VISIBLE : View.GONE) : View.GONE);
            mCheck.setVisibility(array != null ? (array.getBoolean(R.styleable.InfoRowStyle_check, false) ? View.VISIBLE : View.GONE) : View.GONE);

            // Both stay null without attributes, and showHint then does nothing until
            // setAlertTitle and setAlertBody have both supplied text.
            mBody  = array != null ? array.getString(R.styleable.InfoRowStyle_alertBody) : null;
            mTitle = array != null ? array.getString(R.styleable.InfoRowStyle_alertTitle) : null;

            mInfo.setVisibility(array != null ? (array.getBoolean(R.styleable.InfoRowStyle_info, false) ? View.VISIBLE : View.GONE) : View.GONE);
            // The listener is attached even when the icon is hidden; a GONE view receives no taps.
            mInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHint();
                }
            });

            // Recycling returns the typed array for reuse, so it must come after the last
            // attribute read.
            if (array != null) array.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setCheckVisible(boolean visible){
        if (mCheck != null){
            mCheck.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean getCheckVisible(){
        return mCheck != null && mCheck.getVisibility() == View.VISIBLE;
    }

    private void showHint(){
        try{
            // The dialog is shown only when both the title and the body are non-null.
            if (getContext() != null && mTitle != null && mBody != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Because the dialog is not cancelable, back and outside taps do not close it;
                // only the positive button closes it, and with a null listener it just dismisses.
                builder.setCancelable(false);
                builder.setTitle(mTitle);
                builder.setMessage(mBody);
                builder.setPositiveButton(R.string.got_id, null);
                AlertDialog alert = builder.create();
                // The window exists once create has run, so the dim amount is set before show.
                alert.getWindow().setDimAmount(0.3f);
                alert.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setName(String name){
        if (mName != null){
            mName.setText(name);
        }
    }

    public String getName(){
        return mName != null && mName.getText() != null ? mName.getText().toString() : "";
    }

    /**
     * Only text-type rows have mValue, so for switch and custom rows this call changes nothing.
     */
    public void setValue(CharSequence value){
        if (mValue != null){
            mValue.setText(value);
        }
    }

    /**
     * Returns an empty string for switch and custom rows, which have no value text view.
     */
    public String getValue(){
        return mValue != null && mValue.getText() != null ? mValue.getText().toString() : "";
    }

    public void setType(int type){
        if (type != TYPE_SWITCHER && type != TYPE_TEXT && type != TYPE_CUSTOM){
            mType = TYPE_TEXT;
        }

        this.mType = type;

        // Each switch or text call builds a new view and discards the old one, so any earlier
        // checked state or text is lost; set the value after the type.
        if (mType == TYPE_SWITCHER){
            Switch view = new Switch(getContext());
            // setCustomViewInternal nulls mValue and mSwitch, so the new reference must be stored
            // after it, not before.
            setCustomViewInternal(view);
            mSwitch = view;
        }
        else if (mType == TYPE_TEXT){
            TextView view = new TextView(getContext());
            // Assigning inside the call resets mColor to the default value colour whenever the
            // text view is rebuilt.
            view.setTextColor(mColor = Color.parseColor("#46DAB8"));
            view.setTextSize(16.0f);
            view.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_regular"));

            // Ten raw pixels of left padding, not scaled by screen density.
            view.setPadding(10,0,0,0);
            view.setSingleLine(true);

            setCustomViewInternal(view);
            mValue = view;
        }
    }

    public int getType(){
        return mType;
    }

    public void setChecked(boolean checked){
        if (mSwitch != null){
            mSwitch.setChecked(checked);
        }
    }

    public boolean getChecked(){
        return mSwitch != null && mSwitch.isChecked();
    }

    /**
     * With no text view, neither the text colour nor mColor changes.
     */
    public void setColor(int color){
        if (mValue != null){
            mValue.setTextColor(color);
            this.mColor = color;
        }
    }

    public int getColor(){
        return mColor;
    }

    /**
     * The slot accepts a caller's view only after setType(TYPE_CUSTOM); in any other type the call
     * is ignored.
     */
    public void setCustomView(View view){
        if (mType == TYPE_CUSTOM){
            setCustomViewInternal(view);
        }
    }

    /**
     * A null view just leaves the slot empty, and the value and switch accessors then fall back to
     * their defaults.
     */
    private void setCustomViewInternal(View view){
        if (mCustom != null){
            mValue  = null;
            mSwitch = null;
            mCustom.removeAllViews();
            if (view != null){
                mCustom.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void setAlertTitle(String mTitle){
        this.mTitle = mTitle;
    }

    public void setAlertBody(String mBody){
        this.mBody = mBody;
    }
}
