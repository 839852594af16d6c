/*
 * Pads a text view's attribute-set text with two spaces on each side at construction, unless it
 * already starts with two spaces.
 */
package com.obletix.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewLabel extends AppCompatTextView {

	public TextViewLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyPadding();
	}

	private void applyPadding() {
		String text = getText().toString();
		String pad = "  ";
		if(!text.startsWith(pad)) {
			setText(pad + text + pad);
		}
	}

}
