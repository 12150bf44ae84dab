/*
 * Hosts an OpenGL ES 1 surface that redraws only on request, and declares native methods to set
 * up, resize and draw the GL scene.
 */
package com.dalbenor.emulib;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
class GLESView extends GLSurfaceView {
	MainActivity activity;
	int state;

	public GLESView(MainActivity act) {
		super(act);
		activity = act;
		state = 0;

		setEGLContextClientVersion(1); 
		setEGLConfigChooser(false);
		setRenderer(new com.dalbenor.emulib.GLRenderer(this, (byte) 0));
		// Frames are drawn only after requestRender, which requestRedraw calls.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	static native void jniInitGLES();
	static native void jniResizeGLES(int w, int h);
	static native void jniRenderGLES();

	/**
	 * Forwards each surface callback to the matching native method, with no drawing in Java.
	 */
	private class GLRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onDrawFrame(GL10 gl) {
			jniRenderGLES();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			jniResizeGLES(width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			jniInitGLES();
		}
	}

	public final void requestRedraw() {
		this.requestRender();
	}
}
