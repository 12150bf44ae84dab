/*
 * Downloads a front cover image for a ROM and stores it next to the ROM, at the ROM path with
 * ".box" appended. downloadBox does nothing when that file already exists. Otherwise it computes a
 * CRC-32 of the ROM contents, after un-gzipping when the file starts with the gzip magic. It then
 * queries a web service keyed by that CRC, reads the fields it returns, and copies the URL found
 * under "box_front" into the file. Every helper swallows its exceptions and reports failure
 * through an empty map, a zero CRC or a false result. The constructor creates a queue and starts a
 * worker thread that is given this instance.
 */
package com.dalbenor.emulib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

final class BoxArtFetcher
{
  /**
   * Created in the constructor before the worker starts, so the worker, which receives this
   * instance, finds it non-null.
   */
  LinkedList queue;
  Thread worker;

  /*********************************************************************/
  private static HashMap fetchGameInfo(int crc)
  {
    HashMap result = new HashMap();
    BufferedReader in = null;

    try
    {
      // The CRC is written as eight lowercase hex digits with zero padding, so a CRC of 0x1A2B
      // becomes 00001a2b.
      URL api = new URL("http://api.archive.vg/2.0/Game.getInfoByCRC/json/YOUR_API_KEY/" + String.format("%08x",crc));
      in = new BufferedReader(new InputStreamReader(api.openStream()));
      // Keeps only lines that are a whole quoted "key": "value" pair, so fields are found when the
      // reply puts one field per line.
      Pattern pattern = Pattern.compile("\"(.*)\"\\s*:\\s*\"(.*)\"");
      String line;

      while ((line = in.readLine()) != null)
      {
        Matcher matcher = pattern.matcher(line);

        if (matcher.matches())
          result.put(matcher.group(1),matcher.group(2));
      }
    }
    catch (Exception e) {}
    finally
    {
      if (in != null) try { in.close(); } catch (Exception e) {}
    }

    // On any failure the map is empty, never null.
    return result;
  }

  /*********************************************************************/
  public static boolean downloadBox(String romPath)
  {
    boolean result = false;
    // An existing box file counts as success, with no check of its contents or size.
    File boxFile = new File(romPath + ".box");

    if (boxFile.exists())
      result = true;
    else
    {
      // A zero CRC is how computeCrc reports a read failure, so an unreadable ROM skips the
      // network lookup.
      long crc = computeCrc(romPath);
      HashMap info = (crc != 0) ? fetchGameInfo((int)crc) : null;
      String boxUrl = (info != null) ? (String)info.get("box_front") : null;

      if (boxUrl != null)
      {
        InputStream input = null;
        OutputStream output = null;

        try
        {
          URL url = new URL(boxUrl);
          String protocol = url.getProtocol();

          // Only web URLs are followed; a value with another scheme returns false before any file
          // is created.
          if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))
            return false;

          input = url.openStream();
          output = new FileOutputStream(romPath + ".box");
          byte[] buffer = new byte[4096];
          int read;

          while ((read = input.read(buffer,0,buffer.length)) > 0)
            output.write(buffer,0,read);

          // Closed here so the whole image is written before success is recorded; the second close
          // in the finally block then does nothing.
          output.close();
          result = true;
        }
        catch (Exception e) {}
        finally
        {
          if (output != null) try { output.close(); } catch (Exception e) {}
          if (input != null) try { input.close(); } catch (Exception e) {}
        }

        // A partial .box is removed, so that a later call fetches it again
        if (!result)
          boxFile.delete();
      }
    }

    return result;
  }

  /*********************************************************************/
  private static long computeCrc(String romPath)
  {
    long result = 0;
    InputStream input = null;

    try
    {
      input = new BufferedInputStream(new FileInputStream(new File(romPath)));

      // Marks the start so the two bytes peeked below are read again by the checksum loop.
      input.mark(8);

      // A file shorter than two bytes yields -1 reads, which makes a negative value that cannot
      // equal the gzip magic, so such a file is hashed as it is.
      int magic = (input.read() << 8) | input.read();

      input.reset();

      // First two bytes of a gzip file, read big-endian
      if (magic == 0x1F8B)
        input = new GZIPInputStream(input);

      byte[] buffer = new byte[256];
      int read;
      CRC32 crc32 = new CRC32();

      crc32.reset();

      while ((read = input.read(buffer,0,buffer.length)) > 0)
        crc32.update(buffer,0,read);

      result = crc32.getValue();
    }
    catch (Exception e) {}
    finally
    {
      if (input != null) try { input.close(); } catch (Exception e) {}
    }

    return result;
  }

  /*********************************************************************/
  public BoxArtFetcher()
  {
    queue = new LinkedList();
    // Started last, after the queue exists, because the thread is handed this instance.
    worker = new MessageQueueThread(this);
    worker.start();
  }
}
