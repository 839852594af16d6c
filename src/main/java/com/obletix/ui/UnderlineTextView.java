/*
 * Adds the underline paint flag to a text view at construction, keeping whatever paint flags it
 * already had.
 */
package com.obletix.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class UnderlineTextView extends AppCompatTextView {

	public UnderlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyUnderline();
	}

	private void applyUnderline() {
		setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

}
