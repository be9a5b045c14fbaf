/*
 * Builds a horizontal row with one button per BlockButton, in the given order. Each button takes
 * its name and click listener from its BlockButton. A separator view is placed only between
 * neighbouring buttons. The constructors without a list produce an empty row.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velravan.R;
import com.velravan.model.BlockButton;

public class ButtonsBlock extends LinearLayout {

	public ButtonsBlock(Context context, BlockButton... list) {
		super(context);
		init(context, list);
	}

	public ButtonsBlock(Context context) {
		super(context);
		init(context);
	}

	public ButtonsBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ButtonsBlock(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context ctx, BlockButton... list) {
		setOrientation(ButtonsBlock.HORIZONTAL);
		LayoutInflater inf = LayoutInflater.from(ctx);
		
		// The constructors without a list pass empty varargs, so no buttons are added.
		if( list != null && list.length > 0 ) {
			for( int i = 0; i < list.length; i++ ) {
				
				BlockButton b = list[i];
				// Inflated with attachToRoot false so that the button can be styled before
				// addView; the separator below instead attaches itself during inflation.
				Button btn = (Button) inf.inflate(R.layout.block_button, this, false);
				btn.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "roboto_regular"));
				btn.setText(b.getName());
				btn.setOnClickListener(b.getListener());
				addView(btn);
				
				// With n buttons there are n−1 separators: for two buttons the children are
				// button, separator, button.
				if( i < list.length - 1 ) {
					inf.inflate(R.layout.block_sep, this, true);
				}
			}
		}
	}
	
}
