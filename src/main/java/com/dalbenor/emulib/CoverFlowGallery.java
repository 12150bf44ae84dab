/*
 * Gives each gallery child a 3D matrix transform based on how far its centre sits from the
 * gallery's centre. Off-centre children turn about the Y axis by up to maxShift degrees and shift
 * in depth through the shared Camera. onSizeChanged sets centerX and contentWidth, which the
 * transform depends on.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that rotates and zooms its children depending on their distance
 * from the center, giving a cover-flow look.
 */
public final class CoverFlowGallery extends Gallery {
	private Camera camera = new Camera();
	private int centerX;
	private int maxShift = 60;
	private int cameraDepth = -500;
	private int contentWidth;
	final Activity flow;

	public CoverFlowGallery(Activity cf, Context context) {
		super(context);
		flow = cf;
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected final boolean getChildStaticTransformation(View ch, Transformation transformation) {
		final int left = ch.getLeft();
		final int width = ch.getWidth();
		final int childCenter = left + width / 2;

		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);

		int rotationAngle = 0;
		if (childCenter != centerX) {
			// The angle scales with the offset relative to half the content width; for example,
			// with centerX 200, contentWidth 400 and a child centred at 100, the result is 100 * 2
			// / 400 * 60 = 30 degrees.
			rotationAngle = (int) ((centerX - childCenter) * 2.0f / contentWidth * maxShift);
			if (Math.abs(rotationAngle) > maxShift) {
				rotationAngle = rotationAngle < 0 ? -maxShift : maxShift;
			}
		}
		
		camera.save();
		Matrix imageMatrix = transformation.getMatrix();
		final int rotation = Math.abs(rotationAngle);
		final int imageWidth = ch.getLayoutParams().width;
		final int imageHeight = ch.getLayoutParams().height;

		camera.translate(0, 0, 100.0f);

		// A child at the full angle keeps only the +100 shift; others also get cameraDepth plus
		// 1.75 per degree, so rotation 0 gives a net z of -400 and rotation 40 gives -330.
		if (rotation < maxShift) {
			final float zoomAmount = (float) (cameraDepth + rotation * 1.75);
			camera.translate(0, 0, zoomAmount);
		}
		
		camera.rotateY(rotationAngle);

		camera.getMatrix(imageMatrix);
		// Translating by minus half the size before and plus half after makes the rotation pivot
		// on the child's centre rather than its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
		// Restoring undoes the translations and rotation applied since save, so camera state does
		// not build up from one child to the next.
		camera.restore();
		
		return true;
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		centerX = contentWidth / 2 + getPaddingLeft();
	}
}
