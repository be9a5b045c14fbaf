/*
 * Shows one step of a process as a row holding a name and a status area that is either a progress
 * bar or an icon. One of the constructors inflates the row, setName sets its label, and setState
 * moves it between the three STATE_ constants by swapping which of the two status views is
 * visible.
 */
package com.velravan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velravan.R;
import com.wnafee.vector.compat.VectorDrawable;

public class UpdateStep extends BlurView {

    /**
     * These are the values setState acts on; any other int leaves both status views as they were.
     */
    public static final int STATE_OK = 0;
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_ERROR = 2;

    private TextView mName;
    private ProgressBar progressBar;
    private ImageView image;

    public UpdateStep(Context context) {
        super(context);
        init(context);
    }

    public UpdateStep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpdateStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here, so every instance inflates row_step into itself and looks
     * up its three children once.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.row_step, this, true);
        mName = findViewById(R.id.tvName2);
        progressBar = findViewById(R.id.progressBar2);
        image = findViewById(R.id.imageView2);
        // The icon stays hidden until setState picks OK or ERROR, so a fresh row shows only the
        // name and the progress bar as the layout sets it.
        image.setVisibility(View.GONE);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    /**
     * OK and ERROR both hide the bar and show the icon, differing only in the drawable loaded,
     * while PROGRESS shows the bar and hides the icon.
     */
    public void setState(int state) {

        switch (state) {

            case STATE_OK:
                progressBar.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                image.setImageDrawable(VectorDrawable.getDrawable(getContext(), R.drawable.vec_check));
                break;
            case STATE_PROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                progressBar.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);

                image.setImageDrawable(VectorDrawable.getDrawable(getContext(), R.drawable.vec_cross_red));
                break;
            default:
                break;
        }

        // Runs after every call, including one whose state matches no case.
        invalidate();
    }
}
