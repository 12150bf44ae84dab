/*
 * Runnable that copies one zip entry stream into a gzip output and reports progress to a handler.
 * It sends message 0 for each chunk with its kilobytes in arg1, then message 1 with the path on
 * success or message 2 on failure.
 */
package com.dalbenor.emulib;

import android.os.Handler;

import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

final class ZipCompressTask implements Runnable
{
    final FileChooser fc;
    final ZipFile zip;
    final InputStream in;
    final byte[] buffer;
    final GZIPOutputStream out;
    final Handler handler;
    final String path;
    
    ZipCompressTask(FileChooser fc, ZipFile zip, InputStream in, byte[] buffer, GZIPOutputStream out, Handler handler, String path) {
        this.fc = fc;
        this.zip = zip;
        this.in = in;
        this.buffer = buffer;
        this.out = out;
        this.handler = handler;
        this.path = path;
    }
    
    public final void run()
    {   
        try {
            int read;
            while ((read=in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // Chunks under 1024 bytes count as 0 KB, so a final read of 700 bytes adds nothing
                // to the progress.
                handler.sendMessage(handler.obtainMessage(0, read/1024, 0));
            }
            in.close();
            out.close();
            // Success is sent only after both streams are closed, so the gzip trailer is written
            // before the file is opened.
            handler.sendMessage(handler.obtainMessage(1, path));
        } catch (Exception e) {
            // On any failure the output is closed and the handler deletes the partial file at path.
            try { out.close(); } catch (Exception x) {}
            handler.sendMessage(handler.obtainMessage(2, path));
        } finally {
            // Closing the zip also closes its entry stream in.
            try { zip.close(); } catch (Exception x) {}
        }
    }
}
