/*
 * Transparent view laid over the layout editor that draws a centered hint string. It reports its
 * size to LayoutEditor on every layout pass. Each touch goes first to LayoutEditor.handleTouch and
 * falls back to ImageView handling only when that returns false.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

final class EditorOverlay extends ImageView {
	
	final LayoutEditor editor;
	
	EditorOverlay(LayoutEditor editor, Context context) {
		super(context);
		this.editor = editor;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		final String sLabel = editor.getString(R.string.editor_hint);
		final Paint pText = new Paint();
		pText.setColor(Color.WHITE);
		pText.setAntiAlias(true);
		pText.setTextAlign(Paint.Align.CENTER);
		pText.setTextSize(24);
		canvas.drawColor(Color.TRANSPARENT);
		// The y coordinate is the text baseline, so the hint sits just above the vertical center.
		canvas.drawText(sLabel, getWidth() / 2, getHeight() / 2, pText);
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		editor.resizeOverlay(right - left, bottom - top);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (LayoutEditor.handleTouch(editor, ev)) {
			result = true;
		} else {
			result = super.onTouchEvent(ev);
		}
		return result;
	}

}
