/*
 * Keeps the text on one line by choosing a size. resizeText starts from maxTextSize, measures the
 * whole text with a copy of the view's paint, and steps down one pixel at a time until the text
 * fits or the size reaches MIN_TEXT_SIZE. It runs whenever the text, the width or the requested
 * size changes. Only the constructor and setTextSize update maxTextSize, so the shrinking done
 * here never lowers the ceiling.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size the layout or setTextSize gives, until the
 * text fits on one line of its width. It never grows beyond that size, and stops at MIN_TEXT_SIZE
 * pixels.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In pixels, after the layout's unit has been applied.
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		// Before layout, getWidth is 0 and resizeText returns at once; onSizeChanged resizes
		// later, once the width is known.
		resizeText(getWidth());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			resizeText(w);
		}
	}

	private void resizeText(int width) {
		// Compound padding includes any drawables beside the text, not just the plain padding.
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		CharSequence text = getText();
		// TextView's constructor sets the text before this class's fields are set, so
		// onTextChanged can run while maxTextSize is still 0. The zero check covers that call.
		if (available <= 0 || text == null || text.length() == 0 || maxTextSize == 0) {
			return;
		}
		// A copy, so trying out sizes never alters the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// For example, text that measures 660 px at 40 px, in 600 px of space, fits after about
		// four steps, near 36 px. At 8 px the loop stops whether or not the text fits.
		while (size > MIN_TEXT_SIZE && paint.measureText(text, 0, text.length()) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			// Calls the superclass directly, so the override above does not reset maxTextSize.
			// Skipping an unchanged size avoids a needless layout pass.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
