/*
 * Lists the save states that a server holds for the ROM named by the launching view intent, and
 * lets the user upload the local state or choose a stored one. runAction shows a spinner and
 * starts a worker thread with an optional name, and results come back through a Handler to an
 * updater that closes the spinner. fetchStateList posts a form to the exchange server; when a name
 * is given, the form also carries the local .sta and .png files in Base64. Position 0 of the list
 * is a placeholder row for saving. Tapping it asks for a name, and tapping any other row opens a
 * confirm dialog whose listener is given that entry.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StateExchange extends ListActivity
{
  String romPath;
  File pngFile;
  File stateFile;
  AppHelper exchangeUtil;
  /**
   * Index 0 is the placeholder added by fetchStateList; server entries start at 1 and match list
   * positions.
   */
  ArrayList entries;
  ExchangeListAdapter adapter;
  boolean whiteUi;
  /**
   * Static, so every instance sees the value read by the most recent onCreate.
   */
  static String statesUrl;

  final ArrayList fetchStateList(String name,String romPath)
  {
    ArrayList entries = new ArrayList();

    // Placeholder for the save-new-state row, which onListItemClick recognises by its position 0.
    entries.add(new ExchangeEntry(0,null,0));

    String id = AppHelper.getRomId(romPath);

    // A null id makes the whole result null, placeholder included.
    if (id != null)
    {
      // The last extension is swapped for .sta, or .sta is appended when there is none:
      // /roms/game.nes and /roms/game both give /roms/game.sta. The class [^/\.] stops a dot in a
      // directory name from counting as an extension.
      stateFile = exchangeUtil.resolveFile(romPath.matches("^.*\\.[^/\\.]*$") ? romPath.replaceAll("\\.[^/\\.]*$",".sta") : romPath + ".sta");
      pngFile = exchangeUtil.resolveFile(romPath + ".png");

      byte[] state = null;
      byte[] png = null;

      // Upload data is read only when saving under a name; a state without a readable screenshot
      // sends neither file.
      if (name != null)
      {
        state = readFileBytes(stateFile);

        if (state != null)
          png = readFileBytes(pngFile);

        if (png == null)
          state = null;
      }

      HttpClient client = new DefaultHttpClient();
      HttpPost request = new HttpPost(PreferenceManager.getDefaultSharedPreferences(this).getString("ExchangeServer","http://exchange.example/exchange/"));

      try
      {
        // Posted as a URL-encoded form with action, ROM id and name, which is empty when only
        // listing, plus the optional state and screen blobs.
        List nvps = new ArrayList(5);

        nvps.add(new BasicNameValuePair("action","list"));
        nvps.add(new BasicNameValuePair("id",id));
        nvps.add(new BasicNameValuePair("name",(name != null ? name : "")));

        if (state != null)
          nvps.add(new BasicNameValuePair("state",Base64.encodeToString(state,Base64.DEFAULT)));

        if (png != null)
          nvps.add(new BasicNameValuePair("screen",Base64.encodeToString(png,Base64.DEFAULT)));

        request.setEntity(new UrlEncodedFormEntity(nvps));

        HttpResponse response = client.execute(request);
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line;
        // Each server entry is a key, name and date triple; find loops so several triples on one
        // line all count, and the non-greedy name stops at the first closing tag.
        Pattern pattern = Pattern.compile("<key>(\\d+)</key><name>(.+?)</name><date>(\\d+)</date>");

        try
        {
          while ((line = in.readLine()) != null)
          {
            Matcher matcher = pattern.matcher(line);

            while (matcher.find())
              entries.add(new ExchangeEntry(Integer.parseInt(matcher.group(1)),matcher.group(2),Long.parseLong(matcher.group(3))));
          }
        }
        finally
        {
          in.close();
        }
      }
      catch (Exception e) {}
      finally
      {
        // Runs on every path and releases the client's connections.
        client.getConnectionManager().shutdown();
      }
    }
    else
      entries = null;

    return entries;
  }

  /************************************************************************/
  void loadState(ExchangeEntry entry)
  {
    ProgressDialog progress = new ProgressDialog(this);

    progress.setCancelable(false);
    progress.setMessage(getString(R.string.download_state_message));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.show();

    // Created here, so it is bound to the calling thread's looper; this method has to be called
    // from a thread with a looper.
    Handler actionHandler = new Handler();
    SaveStateRunnable finisher = new SaveStateRunnable(this,entry,progress);

    // The spinner stays up until the finisher, which holds the dialog, runs.
    new LoadStateThread(this,entry,actionHandler,finisher).start();
  }

  /************************************************************************/
  void runAction(String name)
  {
    ProgressDialog progress = new ProgressDialog(this);
    Handler actionHandler = new Handler();
    FetchExchangeThread actionThread;
    ListAdapterUpdater listUpdater;

    progress.setCancelable(false);
    // Whether a name was given decides between the saving and loading messages.
    progress.setMessage(getString((name != null) ? R.string.saving_states_message : R.string.loading_states_message));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.show();

    listUpdater = new ListAdapterUpdater(this,progress);
    actionThread = new FetchExchangeThread(this,name,actionHandler,listUpdater);
    actionThread.start();
  }

  /************************************************************************/
  private static byte[] readFileBytes(File file)
  {
    byte[] result = null;

    try
    {
      int size = (int)file.length();

      if (size > 0)
      {
        byte[] buffer = new byte[size];
        InputStream inStream = new BufferedInputStream(new FileInputStream(file));

        // A single read call must return every byte; a shorter read, or a zero length, gives null,
        // so callers get either the whole file or null.
        result = inStream.read(buffer,0,size) == size ? buffer : null;
        inStream.close();
      }
    }
    catch (Exception e) {}

    return result;
  }

  /*****************************************************************/
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Sets the list view as content again after the configuration change.
    setContentView(getListView());
  }

  /*****************************************************************/
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    exchangeUtil = new AppHelper(this);
    romPath = null;
    entries = null;
    adapter = null;
    pngFile = null;
    stateFile = null;
    whiteUi = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WhiteUI",false);
    statesUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("StatesServer","http://states.example/exchange/");
    // Canceled is the result unless a later step sets another.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();

    if (Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      romPath = Uri.decode(intent.getData().getEncodedPath());
      romPath = (romPath != null ? romPath : "").replace("file://","");
    }

    if (romPath == null)
      finish();

    ListView list = getListView();
    // The first color has zero alpha, so the divider fades from transparent to opaque gray across
    // the row.
    int[] colors = new int[] { 0x808080,0xFF808080 };

    list.setBackgroundResource(whiteUi ? R.drawable.white_background : R.drawable.dark_background);
    list.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors));
    list.setDividerHeight(2);
    // The first fetch has no name, so it lists states without uploading anything.
    runAction(null);
  }

  /*****************************************************************/
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    exchangeUtil.stopTracking();
  }

  /*****************************************************************/
  @Override
  protected void onListItemClick(ListView l,View v,int position,long id)
  {
    super.onListItemClick(l,v,position,id);
    // Position 0 maps to null, which selects the naming dialog for a new upload.
    ExchangeEntry entry = (position > 0) ? (ExchangeEntry)entries.get(position) : null;
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

    dialog.setNegativeButton("Cancel",new ExchangeDismissListener(this));

    if (entry == null)
    {
      EditText input = new EditText(this);

      dialog.setTitle(getString(R.string.name_title));
      dialog.setMessage(getString(R.string.name_message));
      dialog.setView(input);
      dialog.setPositiveButton("Ok",new StateNameListener(this,input,this));
    }
    else
    {
      // Standalone builds open a store prompt for this package name with ".deluxe" added and log
      // the blocked attempt. The dialog is still shown afterwards, with only its Cancel button.
      if (exchangeUtil.isStandalone())
      {
        String pkg = getPackageName() + ".deluxe";

        exchangeUtil.openMarket(pkg,getString(R.string.deluxe_only).replace("XXX",exchangeUtil.appName));
        exchangeUtil.logEvent("ExchStatesBlock");
      }
      else
      {
        dialog.setTitle(getString(R.string.exchange_title));
        dialog.setMessage(getString(R.string.exchange_message));
        dialog.setPositiveButton("Ok",new SelectStateListener(this,entry));
      }
    }

    dialog.create().show();
  }
}
