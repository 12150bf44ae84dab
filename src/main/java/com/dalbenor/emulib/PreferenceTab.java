/*
 * Shows one page of emulator settings, chosen by a "Page" extra that names an XML resource, and
 * prunes that page to suit the running package. onCreate loads the page and removes items that the
 * app's manifest meta-data or package name do not support. It then shows each list item's chosen
 * entry as its summary and wires the key-mapping and layout items to listener objects that share
 * this activity. While the activity lives it is registered as a preference-change listener, so
 * summaries follow later edits. dispatchKeyEvent passes keys through an optional iCade
 * translation, then sends them to an open key-mapping dialog or turns gamepad face buttons into
 * Enter.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Iterator;

public class PreferenceTab extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
  Preference pendingPreference;
  /**
   * Only created when the page has a key-map item, so it stays null on other pages.
   */
  HashSet mappedKeys;
  /**
   * While non-null, every key event goes to this dialog instead of to the preference list.
   */
  AlertDialog keyMapDialog;
  /**
   * Read once in onCreate from CfgICADE, so a later change takes effect only when the activity is
   * created again.
   */
  boolean icadeEnabled;

  /*****************************************************************/
  private void hidePreference(String prefKey)
  {
    // findPreference also searches nested screens, but removal is from the root screen only, so a
    // nested item stays.
    Preference pref = findPreference(prefKey);
    if (pref != null)
      getPreferenceScreen().removePreference(pref);
  }

  /*****************************************************************/
  private void setPreferenceClickListener(String prefKey,OnPreferenceClickListener listener)
  {
    // A missing key is ignored, so one list of keys can serve pages that lack some of the items.
    Preference pref = findPreference(prefKey);
    if (pref != null)
      pref.setOnPreferenceClickListener(listener);
  }

  /*****************************************************************/
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Starts as true so that events swallowed by translation or by the dialog are reported as
    // handled.
    boolean result = true;

    if (icadeEnabled)
    {
      KeyEvent oldEvent = event;
      // A null result means the event is swallowed.
      event = InputHandler.mapKeyEvent(event);

      if (event == null)
        return result;

      // A changed key code is sent through this method again, which re-enters the iCade branch
      // with the new event. The mapping therefore has to settle on an event whose code it leaves
      // unchanged, or on null.
      if (event.getKeyCode() != oldEvent.getKeyCode())
      {
        dispatchKeyEvent(event);
        return result;
      }
    }

    if (keyMapDialog != null)
      keyMapDialog.dispatchKeyEvent(event);
    else
    {
      // Gamepad face buttons and Start become Enter so that a controller can activate the focused
      // item; the new event goes back through this method.
      switch (event.getKeyCode())
      {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_X:
        case KeyEvent.KEYCODE_BUTTON_Y:
        case KeyEvent.KEYCODE_BUTTON_START:
          dispatchKeyEvent(new KeyEvent(event.getAction(),KeyEvent.KEYCODE_ENTER));
          break;
        default:
          // When the window lacks focus, the event is returned as unhandled instead of reaching
          // the list.
          result = hasWindowFocus() ? super.dispatchKeyEvent(event) : false;
          break;
      }
    }

    return result;
  }

  /*****************************************************************/
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    int prefId;
    String page = null;
    String pkg = getPackageName();
    Bundle extras = getIntent().getExtras();

    if (extras != null)
      page = extras.getString("Page");

    // getIdentifier returns 0 for an unknown name, so a missing or unknown Page falls back to the
    // default XML; for example, Page "video" loads the xml resource named video if it exists.
    prefId = (page != null) ? getResources().getIdentifier(page,"xml",pkg) : 0;
    addPreferencesFromResource(prefId > 0 ? prefId : R.xml.preferences);

    try
    {
      // Manifest meta-data flags decide which toolbar and auto-fire items stay. Any exception
      // here, including a missing meta-data bundle, skips the rest of this pruning.
      ApplicationInfo app = getPackageManager().getApplicationInfo(pkg,PackageManager.GET_META_DATA);
      Bundle meta = app.metaData;

      // A standalone package never shows the toolbar item, whatever the flag says.
      if (!meta.getBoolean("toolBar") || AppHelper.isStandalonePackage(pkg))
        hidePreference("NeedToolBar");

      PreferenceScreen autoFirePref = (PreferenceScreen)findPreference("CfgAutoFire");

      if (autoFirePref != null)
      {
        Preference pref;

        // getBoolean gives false for an absent key, so each auto-fire item stays only when its
        // flag is set to true.
        if (!meta.getBoolean("autoFIREA"))
        {
          pref = autoFirePref.findPreference("AutoFIREA");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        if (!meta.getBoolean("autoFIREB"))
        {
          pref = autoFirePref.findPreference("AutoFIREB");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        if (!meta.getBoolean("autoFIREL"))
        {
          pref = autoFirePref.findPreference("AutoFIREL");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        if (!meta.getBoolean("autoFIRER"))
        {
          pref = autoFirePref.findPreference("AutoFIRER");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        if (!meta.getBoolean("autoFIREX"))
        {
          pref = autoFirePref.findPreference("AutoFIREX");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        if (!meta.getBoolean("autoSTART"))
        {
          pref = autoFirePref.findPreference("AutoSTART");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        if (!meta.getBoolean("autoSELECT"))
        {
          pref = autoFirePref.findPreference("AutoSELECT");

          if (pref != null)
            autoFirePref.removePreference(pref);
        }

        // A sub-screen left with no items is disabled rather than removed, so it still shows but
        // cannot be opened.
        if (autoFirePref.getPreferenceCount() <= 0)
          autoFirePref.setEnabled(false);
      }
    }
    catch (Exception e) {}

    // Emulator-specific items stay only in their own package; equals needs the exact name, while
    // startsWith also matches longer package names.
    if (!pkg.equals("com.dalbenor.vgba"))
    {
      hidePreference("CfgMakeVBA");
      hidePreference("CfgEEPROM14");
      hidePreference("CfgTickRTC");
    }

    if (!pkg.startsWith("com.dalbenor.speccy"))
    {
      hidePreference("CfgZXModel");
      hidePreference("CfgZXInput");
      hidePreference("CfgZXColors");
    }

    if (!pkg.startsWith("com.dalbenor.fmsx"))
    {
      hidePreference("CfgMSXModel");
      hidePreference("CfgMSXInput");
      hidePreference("CfgMSX_ShowAll");
    }

    if (!pkg.startsWith("com.dalbenor.colem"))
    {
      hidePreference("CfgCVVideo");
      hidePreference("CfgCV_ShowAll");
    }

    if (!pkg.equals("com.dalbenor.mg"))
    {
      hidePreference("CfgSMSModel");
      hidePreference("CfgMGOpts");
    }

    if (!pkg.equals("com.dalbenor.ines"))
    {
      hidePreference("CfgNESVideo");
      hidePreference("CfgNESOpts");
    }

    if (!pkg.equals("com.dalbenor.vgb"))
    {
      hidePreference("CfgGBModel");
      hidePreference("CfgGBOpts");
    }

    // Unlike the blocks above, this one hides the virtual keyboard items inside the two named
    // packages.
    if (pkg.equals("com.dalbenor.vgba") || pkg.equals("com.dalbenor.vgb"))
    {
      hidePreference("CfgVKBD");
      hidePreference("CfgVKBDClick");
    }

    // CfgSLES is removed on API levels below 9.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
      hidePreference("CfgSLES");

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Registered before the loop below so that edits made later also refresh summaries; it stays
    // registered until onDestroy.
    prefs.registerOnSharedPreferenceChangeListener(this);

    // Calls the change handler once for each stored key, so list summaries show saved values on
    // opening; a key never saved keeps its summary from the XML.
    Iterator prefKeys = prefs.getAll().keySet().iterator();

    while (prefKeys.hasNext())
    {
      String prefKey = (String)prefKeys.next();
      onSharedPreferenceChanged(prefs,prefKey);
    }

    icadeEnabled = prefs.getBoolean("CfgICADE",false);

    // Key mapping is wired only on pages that contain CfgKeyMap. One builder goes to a single
    // click listener shared by all the mapping items.
    if (findPreference("CfgKeyMap") != null)
    {
      mappedKeys = new HashSet();

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(getString(R.string.key_map_message));
      // Not cancelable, so the dialog closes only through its two buttons.
      builder.setCancelable(false);
      builder.setNegativeButton("Cancel",new MappingCancelListener(this));
      builder.setPositiveButton("Done",new MappingSaveListener(this));
      builder.setOnKeyListener(new KeyMappingListener(this));

      OnPreferenceClickListener mappingListener = new MappingPreferenceClickListener(this,builder);
      OnPreferenceClickListener layoutListener = new LayoutEditorClickListener(this);

      setPreferenceClickListener("CfgFIREA",mappingListener);
      setPreferenceClickListener("CfgFIREB",mappingListener);
      setPreferenceClickListener("CfgFIREL",mappingListener);
      setPreferenceClickListener("CfgFIRER",mappingListener);
      setPreferenceClickListener("CfgSTART",mappingListener);
      setPreferenceClickListener("CfgSELECT",mappingListener);
      setPreferenceClickListener("CfgLEFT",mappingListener);
      setPreferenceClickListener("CfgRIGHT",mappingListener);
      setPreferenceClickListener("CfgUP",mappingListener);
      setPreferenceClickListener("CfgDOWN",mappingListener);
      setPreferenceClickListener("CfgFFWD",mappingListener);
      setPreferenceClickListener("CfgULEFT",mappingListener);
      setPreferenceClickListener("CfgURIGHT",mappingListener);
      setPreferenceClickListener("CfgDLEFT",mappingListener);
      setPreferenceClickListener("CfgDRIGHT",mappingListener);
      setPreferenceClickListener("CfgJoyLayout",layoutListener);
    }
  }

  /*****************************************************************/
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Matches the registration in onCreate, so later changes stop reaching this activity.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
  }

  /*****************************************************************/
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key)
  {
    Preference pref = findPreference(key);

    if (pref != null)
    {
      // Only list items get a summary; other types keep the summary they already have.
      if ((pref instanceof ListPreference))
      {
        CharSequence entry = ((ListPreference)pref).getEntry();

        if (entry != null)
          pref.setSummary(entry.toString().replaceAll("%","%%"));
      }
    }
  }
}
