/*
 * The bitmap is drawn unscaled at the top-left after the children, and it is skipped while
 * overlayBitmap is null or overlayAlpha is 0. After a layout that changed the bounds, the new
 * width and height go to MainActivity.resizeOverlay.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.widget.FrameLayout;

// OverlayLayout is a FrameLayout that draws an overlay bitmap on top of its children.
final class OverlayLayout extends FrameLayout {

	final MainActivity activity;
	
	OverlayLayout(MainActivity mainActivity, Context context) {
		super(context);
		activity = mainActivity;
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
		if (activity.overlayBitmap != null && activity.overlayAlpha != 0) {
			canvas.drawBitmap(activity.overlayBitmap, 0, 0, null);
		}
	}

	@Override
	public final boolean gatherTransparentRegion(Region region) {
		// Returns true without walking the children, so the region passed in is left unchanged.
		return true;
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) activity.resizeOverlay(r - l, b - t);
	}
}
