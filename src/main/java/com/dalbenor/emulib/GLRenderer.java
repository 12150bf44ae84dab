/*
 * Bridges GLSurfaceView callbacks to native GLES code. Surface creation and resizing reset
 * GLESView.state to 0 before calling jniInitGLES or jniResizeGLES. Each frame stores the result of
 * MainActivity.drawFrame in that same state.
 */
package com.dalbenor.emulib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// GLRenderer forwards GLSurfaceView rendering callbacks to a GLESView.
final class GLRenderer implements GLSurfaceView.Renderer {

	final GLESView view;
	
	private GLRenderer(GLESView v) {
		view = v;
	}

	// Package-visible constructor; the byte argument is ignored.
	GLRenderer(GLESView v, byte unused) {
		this(v);
	}
	
	@Override
	public final void onDrawFrame(GL10 gl) {
		view.state = view.activity.drawFrame(null, false);
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		view.state = 0;
		GLESView.jniResizeGLES(width, height);
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		view.state = 0;
		GLESView.jniInitGLES();
	}
}
