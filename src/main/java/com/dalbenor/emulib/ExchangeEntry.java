package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class handles metadata about states saved to the exchange server.
 * It also downloads the individual state information.
 */
final class ExchangeEntry
{
    public int key;
    public long timestamp;
    public String name;
    public Bitmap screenshot;
    public byte[] stateData;

    /**
     * Initialize an entry.
     * 
     * @param key Server-side key of the entry
     * @param name Save state name
     * @param timestamp Seconds since epoch
     */
    public ExchangeEntry(int key, String name, long timestamp)
    {
        this.key = key;
        this.timestamp = timestamp;
        this.name = name;
        this.screenshot = null;
        this.stateData = null;
    }

    /**
     * Fetch the screenshot to display along with this entry.
     * 
     * @return bitmap if successful
     */
    public final Bitmap fetchScreenshot()
    {
        if (screenshot != null)
        {
            return screenshot;
        }

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(StateExchange.statesUrl);

        try
        {
            // Request information from the remote server
            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
            parameters.add(new BasicNameValuePair("action", "screen"));
            parameters.add(new BasicNameValuePair("key", String.valueOf(key)));
            post.setEntity(new UrlEncodedFormEntity(parameters));

            // Turn the result into a bitmap image
            InputStream in = client.execute(post).getEntity().getContent();
            try
            {
                screenshot = BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
            return screenshot;
        }
        catch (Exception e)
        {
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Fetch the state data and return it as a byte array,
     * also caching it in this entry.
     * 
     * @return state data if successful
     */
    public final byte[] fetchState()
    {
        if (stateData != null)
        {
            return stateData;
        }

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(StateExchange.statesUrl);

        try
        {
            // Request information from the remote server
            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
            parameters.add(new BasicNameValuePair("action", "state"));
            parameters.add(new BasicNameValuePair("key", String.valueOf(key)));
            post.setEntity(new UrlEncodedFormEntity(parameters));

            // Store the data as a byte array, and return it as well
            HttpResponse response = client.execute(post);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            response.getEntity().writeTo(ostream);
            ostream.close();
            stateData = ostream.toByteArray();

            return stateData;
        }
        catch (Exception e)
        {
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }

        return null;
    }
}
