package com.dalbenor.emulib;

/**
 * This runnable runs 30 seconds after the surface view is created
 * and starts a still pending license check as the fallback check.
 */
final class DelayedFrameRunnable implements Runnable
{
    final EmulatorSurfaceView surface;

    DelayedFrameRunnable(EmulatorSurfaceView surface)
    {
        this.surface = surface;
    }

    @Override
    public final void run()
    {
        if (surface.activity.pendingLicenseCheck != null)
        {
            // Start the pending check as the fallback check
            surface.activity.licenseFallback = surface.activity.pendingLicenseCheck;
            surface.activity.pendingLicenseCheck = null;
            surface.activity.licenseFallback.start(surface.activity);
        }
        else if (surface.activity.licenseCheck == null)
        {
            // Add 90 idle ticks if no fallback check is in progress
            surface.idleTicks += surface.activity.licenseFallback == null ? 90 : 0;
        }
    }
}
