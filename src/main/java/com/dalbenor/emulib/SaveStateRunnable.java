/*
 * Writes a downloaded ExchangeEntry's state bytes, then its screenshot as a PNG, to the exchange's
 * stateFile and pngFile. If opening either file throws FileNotFoundException, it retries at the
 * path returned by exchangeUtil.getStoragePath. On success it sets RESULT_OK and finishes the
 * exchange activity. Any other failure shows a toast naming the state file. The progress dialog is
 * dismissed in every case, including when there is no state data.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * This runnable writes a downloaded state and its screenshot to local files.
 */
final class SaveStateRunnable implements Runnable
{
    final StateExchange exchange;
    final ExchangeEntry entry;
    final ProgressDialog progressDialog;

    SaveStateRunnable(StateExchange exchange, ExchangeEntry entry, ProgressDialog progressDialog)
    {
        this.exchange = exchange;
        this.entry = entry;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run()
    {
        // stateData stays null when fetchState failed, so nothing is written and only the dialog
        // is dismissed.
        if (entry.stateData != null)
        {
            FileOutputStream fos = null;
            try
            {

                // Fall back to an alternate path if the file cannot be opened
                try
                {
                    // The false flag opens the file for overwrite rather than append, so an older
                    // state at this path is replaced whole.
                    fos = new FileOutputStream(exchange.stateFile, false);
                }
                catch (FileNotFoundException fnf)
                {
                    fos = new FileOutputStream(exchange.exchangeUtil.getStoragePath(exchange.stateFile.getAbsolutePath()), false);
                }

                // Write the state data to the file
                fos.write(entry.stateData);
                fos.close();

                // Also save a screenshot if available
                if (entry.screenshot != null)
                {
                    try
                    {
                        fos = new FileOutputStream(exchange.pngFile, false);
                    }
                    catch (FileNotFoundException fnf)
                    {
                        fos = new FileOutputStream(exchange.exchangeUtil.getStoragePath(exchange.pngFile.getAbsolutePath()), false);
                    }

                    // PNG is lossless, so compress ignores the quality value of 0.
                    entry.screenshot.compress(Bitmap.CompressFormat.PNG, 0, fos);
                    fos.close();
                }

                // Return success, and finish the activity
                exchange.setResult(Activity.RESULT_OK);
                exchange.finish();
            }
            catch (Exception e)
            {
                // Closes whichever stream was open when the failure happened; an error from close
                // is dropped so that the toast is still shown.
                try
                {
                    fos.close();
                }
                catch (Exception e2)
                {
                }
                Toast.makeText(exchange, "Failed saving " + exchange.stateFile.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        // Hide the progress dialog
        progressDialog.dismiss();
    }
}
