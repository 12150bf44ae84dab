package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that draws the emulator.
 */
final class EmulatorSurfaceView extends SurfaceView
    implements SurfaceHolder.Callback
{
    MainActivity activity;
    private SurfaceHolder holder;
    public int idleTicks;

    private Bitmap frameBuffer;
    private int surfaceWidth;
    private int surfaceHeight;
    private Rect dstRect;
    private int lastSize;
    private int pendingFrames;
    private boolean scaled;
    private float scaleX;
    private float scaleY;

    /** Create an instance of the platform view. */
    public EmulatorSurfaceView(MainActivity activity)
    {
        super(activity);
        this.activity = activity;

        holder = getHolder();

        idleTicks = 0;

        // The frame buffer is allocated on the first frame
        frameBuffer = null;
        surfaceWidth = 0;
        surfaceHeight = 0;
        dstRect = null;
        lastSize = 0;

        pendingFrames = 0;
        scaled = false;
        scaleX = 1.0f;
        scaleY = 1.0f;

        // Run the delayed check after 30 seconds
        new Handler().postDelayed(new DelayedFrameRunnable(this), 30000);

        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Make sure a bitmap of the surface size exists and let the activity render into it.
     */
    private int prepareBitmap()
    {
        // Only increment idle ticks if no license check is active
        if (activity.licenseCheck == null &&
            activity.pendingLicenseCheck == null &&
            activity.licenseFallback == null)
        {
            idleTicks++;
        }

        // Start from scratch if we don't have a bitmap of the right size
        boolean pendingSurfaceSizeChanged;

        if (frameBuffer == null || surfaceWidth != frameBuffer.getWidth() || surfaceHeight != frameBuffer.getHeight())
        {
            // Recycle the old bitmap
            if (frameBuffer != null)
            {
                frameBuffer.recycle();
                frameBuffer = null;
            }

            // Allocate a new bitmap, leaving it null on failure
            if (surfaceWidth > 0 && surfaceHeight > 0)
            {
                try
                {
                    frameBuffer = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
                    frameBuffer.eraseColor(Color.BLACK);
                }
                catch (Throwable e)
                {
                    frameBuffer = null;
                }
            }

            pendingSurfaceSizeChanged = true;
            lastSize = 0;
        }
        else
        {
            pendingSurfaceSizeChanged = false;
        }

        // Packed frame size: width in the low 16 bits, height in the high bits
        int size = 0;

        if (frameBuffer != null)
        {
            size = activity.drawFrame(frameBuffer, pendingSurfaceSizeChanged);
        }

        // Move any pending license check in
        if (activity.pendingLicenseCheck != null)
        {
            activity.licenseCheck = activity.pendingLicenseCheck;
            activity.pendingLicenseCheck = null;
            activity.licenseCheck.start(activity);
        }

        if (idleTicks > 15)
        {
            activity.requestFrame();
        }

        return size;
    }

    /**
     * Release the frame buffer so it can be collected by the garbage
     * collector.
     */
    public final void releaseBitmap()
    {
        if (frameBuffer != null)
        {
            frameBuffer.recycle();
            frameBuffer = null;
        }
    }

    public final void drawFrame()
    {
        // Quit once either counter has run too high
        int idleMax = (activity.tamperCode > 147 ? 50 : 73) -
                      (idleTicks > 119 ? 128 : 56);

        if (idleMax < 0)
        {
            activity.finish();
        }

        // Render the next frame into the RGB_565 bitmap
        int size = prepareBitmap();

        if (size == 0)
        {
            return;
        }

        // If the size changed, center the frame on the surface
        if (size != lastSize)
        {
            int bitmapWidth = size & 0xffff;
            int bitmapHeight = size >> 16;
            int dstWidth = surfaceWidth;

            int left = (surfaceWidth - bitmapWidth) >> 1;
            int dstHeight = (dstWidth >= surfaceHeight) ? surfaceHeight : (dstWidth * bitmapHeight / bitmapWidth);

            int top = (dstHeight - bitmapHeight) >> 1;
            dstRect = new Rect(left, top, left + bitmapWidth, top + bitmapHeight);
            lastSize = size;
            pendingFrames = 3;
        }

        if (holder.isCreating())
        {
            // Skip drawing while the surface is being created
        }
        else
        {
            Canvas canvas = holder.lockCanvas();

            if (canvas != null)
            {
                if (activity.tamperCode > 93)
                {
                    activity.finish();
                }

                // Apply the optional scaling around the canvas center
                if (scaled)
                {
                    canvas.scale(scaleX, scaleY, canvas.getWidth() / 2, canvas.getHeight() / 2);
                }

                // Draw the whole bitmap for a few frames after a size change
                if (pendingFrames > 0)
                {
                    canvas.drawBitmap(frameBuffer, 0, 0, null);
                    pendingFrames--;
                }
                else
                {
                    canvas.drawBitmap(frameBuffer, dstRect, dstRect, null);
                }

                try
                {
                    // Show the results
                    holder.unlockCanvasAndPost(canvas);
                }
                catch (Exception e)
                {
                }

                // Count frames drawn while no license check is active
                if (activity.licenseCheck == null &&
                    activity.licenseFallback == null &&
                    activity.pendingLicenseCheck == null)
                {
                    activity.tamperCode++;
                }
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
