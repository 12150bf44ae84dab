/*
 * Gathers app and device facts once in the constructor (label, version, metadata IDs, storage
 * folder, user label, code CRC, root and patch flags) and exposes them through fields and small
 * getters. Every event goes through trackEvent, which does nothing unless the manifest metadata
 * supplied an analytics ID. ROM titles come from two steps: getRomId turns a file header or CRC
 * into an ID, and lookupName maps that ID through a static table loaded from the names.dat asset
 * on first use. The remaining helpers build dialogs, share and store intents, the sibling-app list
 * and file paths, and all of them share activity, storageDir, appName and storeUrl.
 */
package com.dalbenor.emulib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

final class AppHelper {
  /**
   * Stays null unless the manifest metadata carries ANALYTICS_ID; trackEvent and stopTracking
   * check it before use.
   */
  private com.google.android.apps.analytics.GoogleAnalyticsTracker tracker;
  Activity activity;
  private boolean standalone;
  private boolean rooted;
  private boolean patched;
  public String deviceId;
  public String accountName;
  public String storeUrl;
  public String storageDir;
  public String appName;
  public String versionName;
  public String analyticsId;
  public String admobId;
  public Drawable appIcon;
  /**
   * Static, so the parsed names.dat table is shared by all instances and read at most once per
   * process; it stays null until the first lookup with a non-null ID.
   */
  private static HashMap nameCache = null;
  /**
   * CRC of the classes.dex entry in the installed package file, or a fixed constant when that
   * entry can't be read.
   */
  public long classesCrc;
  
  /**
   * Returns the display name for a ROM ID, or null when the ID is null or has no entry. Each
   * names.dat line must look like "ID: Name" with at least one blank after the colon, and trailing
   * blanks are trimmed, so "NES-00001A2B:  My Game  " maps NES-00001A2B to "My Game".
   */
  private String lookupName (String romId) {
    if (romId != null && nameCache == null) {
      try {
        // The map is created before the asset is opened, so if reading fails the cache stays empty
        // rather than null and the load is never retried.
        nameCache = new HashMap ();
	Pattern pattern = Pattern.compile ("^(\\S+):\\s+(.*?)\\s*$",Pattern.CASE_INSENSITIVE);
	String line;
	InputStream instream = activity.getAssets ().open ("names.dat", AssetManager.ACCESS_BUFFER);
	BufferedReader reader = new BufferedReader (new InputStreamReader (instream));
	while ((line = reader.readLine ()) != null) {
	  Matcher m = pattern.matcher (line);
	  if (m.matches ()) {
	    nameCache.put (m.group (1), m.group (2));
	  }
	}
	instream.close ();
      }
      catch (Exception e2) {
      }
    }
    if (romId != null && nameCache != null) {
      // GBA IDs have their last character swapped for "*" before lookup, e.g. "GBA-ABCE" becomes
      // "GBA-ABC*", so one table entry covers codes that differ only in the fourth character.
      if (romId.startsWith ("GBA-")) {
	// GBA(Adv)
	return (String) nameCache.get (romId.replaceAll (".$","*"));
      }
      else {
	// Others
	return (String) nameCache.get (romId);
      }
    }
    return null;
  }

  /**
   * Collects the command's standard output lines. It returns null only when starting the process
   * or reading its output throws, so an empty list still means the command ran.
   */
  private static ArrayList execCommand (String [] command) {
    ArrayList  response = new ArrayList ();
    try {
      Process p = Runtime.getRuntime ().exec (command);
      BufferedWriter out = new BufferedWriter (new OutputStreamWriter (p.getOutputStream ()));
      BufferedReader in = new BufferedReader (new InputStreamReader (p.getInputStream ()));
      String line;
      while ((line = in.readLine ()) != null) {
	response.add (line);
      }
    }
    catch (Exception e) {
      response = null;
    }
    return response;
  }

  /**
   * Each lookup's failure is swallowed on its own. By the end, the null checks below leave
   * deviceId, accountName, appName and storageDir non-null, which getUserLabel, shareNews and the
   * path helpers rely on.
   */
  public AppHelper (Activity activity) {
    this.activity = activity;
    tracker = null;
    String myPackage = activity.getPackageName ();
    PackageManager pm = activity.getPackageManager ();

    standalone = isStandalonePackage (myPackage);
    ZipFile zip = null;
    try {
      ApplicationInfo ai = pm.getApplicationInfo (myPackage,PackageManager.GET_META_DATA);
      if (ai.metaData != null) {
	analyticsId = ai.metaData.getString ("ANALYTICS_ID");
	admobId = ai.metaData.getString ("ADMOB_PUBLISHER_ID");
      }
      appName = (pm.getApplicationLabel (ai)).toString ();
      versionName = pm.getPackageInfo (myPackage,0).versionName;
      // Opened only so the classes.dex CRC can be read below; if this throws, zip stays null and
      // the CRC falls back to the constant.
      zip = new ZipFile (activity.getPackageCodePath ());
      appIcon = pm.getApplicationIcon (myPackage);
    }
    catch (Exception e) {
    }
    // The preferred folder is the first word of the app label under external storage, e.g. a label
    // "My Emu Pro" gives "<external>/My". It is used only if it already exists as a writable
    // directory.
    File dataFolder = new File (Environment.getExternalStorageDirectory ().getAbsolutePath () + "/" + appName.replaceAll ("\\s.*$", ""));
    storageDir = null;
    if (!dataFolder.exists () || !dataFolder.isDirectory () || !dataFolder.canWrite ()) {
      try {
	if (Build.VERSION. SDK_INT >= Build.VERSION_CODES.KITKAT) {
	  File [] ext = activity.getExternalFilesDirs (null);
	  if (ext != null) {
	    // Walks from the last entry down, so a secondary volume listed by getExternalFilesDirs
	    // wins over the primary one; null entries for unavailable volumes are skipped.
	    for (int i = ext.length - 1; i >= 0 && storageDir == null; i--) {
	      if (ext [i] != null) {
		storageDir = ext [i].getAbsolutePath ();
	      }
	    }
	  }
	}
	else {
	  File ext = activity.getExternalFilesDir (null);
	  if (ext != null) {
	    storageDir = ext.getAbsolutePath ();
	  }
	}
      }
      catch (Exception e) {
      }
    }
    // Falls back to the preferred folder path even when that folder does not exist, so storageDir
    // is never null.
    if (storageDir == null) {
      storageDir = dataFolder.getAbsolutePath ();
    }
    try {
      deviceId = ((TelephonyManager) activity.getSystemService (Context.TELEPHONY_SERVICE)).getDeviceId ();
    }
    catch (Exception e) {
    }

    try {
      Account [] accounts = ((AccountManager) activity.getSystemService (Context.ACCOUNT_SERVICE)).getAccountsByType ("com.google");
      // With no Google account the name becomes "<no-account>"; a failing lookup leaves null,
      // which is turned into an empty string below.
      accountName = (accounts.length > 0) ? accounts [0].name : "<no-account>";
    }
    catch (Exception e) {
    }
    storeUrl = "http://play.google.com/store/apps/details?id=" + myPackage;

    if (deviceId == null) {
      deviceId = "";
    }
    if (accountName == null) {
      accountName = "";
    }
    if (appName == null) {
      appName = myPackage;
    }
    try {
      // zip is null if opening the package failed, and getEntry returns null when the entry is
      // absent; both cases end in the catch.
      classesCrc = zip.getEntry ("classes.dex").getCrc ();
    }
    catch (Exception e) {
      classesCrc = 0xDEADC0DEL;
    }
    if (analyticsId != null) {
      tracker = com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance ();
      tracker.startNewSession (analyticsId, this.activity);
    }

// Check for rooted devices
    rooted = false;
    // Runs three checks, each only while no earlier one has matched: test-keys in the build tags,
    // a Superuser.apk in /system/app, and a runnable "which su".
    String deviceTags = Build.TAGS;
    if (deviceTags != null && deviceTags.contains ("test-keys")) {
      rooted = true;
    }
    if (!rooted) {
      try {
	if ((new File ("/system/app/Superuser.apk")).exists ()) {
	  rooted = true;
	}
      }
      catch (Exception e) {
      }
    }
    if (!rooted) {
      // Any non-null result counts, including an empty output list, because execCommand signals
      // failure only through null.
      if (execCommand (new String [] { "/system/xbin/which","su" }) != null) {
	rooted = true;
      }
    }

// Check for Lucky Patch
    patched = false;
    // Sets patched when either listed package is installed; getPackageInfo throws for an absent
    // package, and the catch treats that as not installed.
    try {
      if (pm.getPackageInfo ("com.chelpus.lackypatch", 0) != null) {
	patched = true;
      }
    }
    catch (Exception e) {
    }
    try {
      if (pm.getPackageInfo ("com.chelpus.luckypatch", 0) != null) {
	patched = true;
      }
    }
    catch (Exception e) {
    }
  }
  
  /**
   * Labels the event with the account and device ID; logEventWithDetail uses the caller's detail
   * as the label instead.
   */
  public final void logEvent (String event) {
    this.trackEvent (event, this.getUserLabel (), 0L);
  }

  public final void logEventWithValue (String event, long value) {
    this.trackEvent (event, this.getUserLabel (), value);
  }

  public final void logEventWithDetail (String event, String detail) {
    this.trackEvent (event, detail, 0);
  }

  /**
   * Uses whichever of accountName and deviceId is non-empty, or both as "acc (123)"; when both are
   * empty it returns the empty deviceId.
   */
  private String getUserLabel () {
    return (accountName.equals ("")) ? deviceId : (deviceId.equals ("")) ? accountName : accountName + " (" + deviceId + ")";
  }

  /**
   * The category is always appName; intValue is narrowed to int, so values beyond the int range
   * wrap.
   */
  private void trackEvent (String event, String value, long intValue) {
    if (tracker != null) {
      tracker.trackEvent (appName, event, value, (int) intValue);
    }
  }
 
   /**
    * Stops at the first null slot, so the array must end with one, as createButtons provides; an
    * array with no null runs past its end and throws.
    */
   public static void setAllScales (LayerItem [] layers, int scale) {
    for (int i = 0; layers [i] != null; i++) {
      layers [i].setScale (scale);
    }
  }

  public static void resetAll (LayerItem [] layers) {
    for (int i = 0; layers [i] != null; i++) {
      layers [i].applyLayout ();
    }
  }

  public static LayerItem [] createButtons (LayerDrawable ld) {
    // The two arrays are parallel and end at the same index, with 0 and null; a new button needs
    // an entry in both.
    int [] layerViews = { R.id.arrows, R.id.firea, R.id.fireb, R.id.firel, R.id.firer, R.id.firex, R.id.select, R.id.start, 0 };
    String [] layerNames = { "arrows","firea","fireb","firel","firer","firex","select","start", null };

    LayerItem [] layers = new LayerItem [layerNames.length];
    int i;
    for (i = 0; layerNames [i] != null; i++) {
      layers [i] = new LayerItem (layerViews [i], layerNames [i], ld);
    }
    // Keeps the trailing null that setAllScales and resetAll stop at.
    layers [i] = null;
    return layers;
  }

  /**
   * Subject and message may contain XXX for the ROM title, YYY for appName and ZZZ for storeUrl; a
   * null subject or message uses the string resources. overlay is a ROM path: its ".png" sibling,
   * chosen by resolveFile, is attached when present, and its title comes from getRomTitle, else
   * from the default-name resource.
   */
  public final void shareNews (String subject, String message, String overlay) {
    Intent intent = new Intent (Intent.ACTION_SEND);
    intent.setType ("*/*");
    String title = null;
    if (overlay != null && !overlay.equals ("")) {
      // E.g. overlay "/roms/game.nes" looks for "game.nes.png" in storageDir and next to the ROM,
      // taking the newer one.
      File f = resolveFile (overlay+".png");
      if (f.exists ()) {
	Uri uri = Uri.fromFile (f);
	intent.putExtra (android.content.Intent.EXTRA_STREAM,uri);
      }
      title = getRomTitle (overlay);
    }
    if (subject == null) {
      subject = activity.getString (R.string.share_subject);
    }
    if (message == null) {
      message = activity.getString (R.string.share_message);
    }
    if (title == null) {
      title = activity.getString (R.string.share_default_name);
    }
    subject = subject.replaceAll ("XXX",title).replaceAll ("YYY",appName).replaceAll ("ZZZ",storeUrl);
    message = message.replaceAll ("XXX",title).replaceAll ("YYY",appName).replaceAll ("ZZZ",storeUrl);
    intent.putExtra (android.content.Intent.EXTRA_SUBJECT,subject);
    intent.putExtra (android.content.Intent.EXTRA_TEXT,message);
    activity.startActivity (Intent.createChooser (intent,activity.getString (R.string.share_chooser_title)));
  }
  
  public static void showDialog (Activity activity,String title, String message, String button) {
    showDialogWithCallback (activity, title, message, button, null);
  }
 
  /**
   * The message is shrunk to 70% and linkified. callback runs only through the cancel listener,
   * but the button's DismissListener calls cancel(), so the callback fires on both the button and
   * the back key.
   */
  public static void showDialogWithCallback (Activity activity,String title, String message, String button, Runnable callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder (activity);
    SpannableString styledTitle = new SpannableString (title == null ? "Message" : title);
    SpannableString styledMessage = new SpannableString (message == null ? "" : message);
    styledTitle.setSpan (new StyleSpan (Typeface.BOLD), 0, styledTitle.length (), 0);
    styledMessage.setSpan (new RelativeSizeSpan (0.7f), 0, styledMessage.length (), 0);
    Linkify.addLinks (styledMessage,Linkify.ALL);
    Drawable icon;
    try {
      icon = activity.getPackageManager ().getApplicationIcon (activity.getPackageName ());
    }
    catch (Exception e) {
      // Falls back to a stock framework icon when the package icon can't be loaded.
      icon = activity.getResources ().getDrawable (android.R.drawable.star_big_on);
    }
    builder.setIcon (icon);
    builder.setTitle (styledTitle);
    builder.setMessage (styledMessage);
    builder.setPositiveButton (button == null ? "Ok" : button,new DismissListener ());
    builder.setOnCancelListener (new CancelCallbackListener (callback));
    AlertDialog dialog = builder.create ();
    // After show(), the message view is looked up and given a link movement method so the links
    // added by Linkify respond to taps.
    dialog.show ();
    ((TextView) dialog.findViewById (android.R.id.message)).setMovementMethod (LinkMovementMethod.getInstance ());
  }

  /**
   * Closes the activity once the dialog is canceled, by its button or by the back key.
   */
  public static void showDialogAndFinish (Activity activity,String title, String message, String button) {
    showDialogWithCallback (activity, title, message, button, new FinishRunnable (activity));
  }
  
  public final boolean isStandalone () {
    return standalone;
  }

  public final boolean isRooted () {
    return rooted;
  }

  public final boolean isPatched () {
    return patched;
  }

  /**
   * Loads the name table on the first call. Once the table has loaded empty, because names.dat is
   * missing or unreadable, it returns null without reading the ROM at all.
   */
  public final String getRomTitle (String path) {
    return (nameCache == null || !nameCache.isEmpty ()) ? lookupName (getRomId (path)) : null;
  }

  // Builds an ID from the ROM header (GBA/GB) or from the CRC of the first 256 bytes
  public static String getRomId (String path) {
    String id = null;
    String device;
    InputStream is;
    try {
      is = new BufferedInputStream (new FileInputStream (new File (path)));
      // mark(8) lets the two magic bytes be read and rewound, so the offsets below count from the
      // start of the file. Gzip is detected by those bytes, not by a .gz suffix, and is unpacked
      // transparently.
      is.mark (8);
      int magic = ((is.read () << 8) | is.read ());
      is.reset ();
      // gzip signature
      if (magic == 0x1F8B) {
	is = new GZIPInputStream (is);
      }
      // The extension decides the format, case-insensitively and with an optional .gz suffix. A
      // GBA ID is "GBA-" plus the four bytes at offset 0xAC.
      if (path.matches ("(?i)^.*\\.(gba|agb)(\\.gz)?$")) {
	if (is.skip (0xAC) != 0xAC) {
	  is.close ();
	  return null;
	}
	id = "GBA-";
	id = id + ((char) is.read ());
	id = id + ((char) is.read ());
	id = id + ((char) is.read ());
	id = id + ((char) is.read ());
      }
      else if (path.matches ("(?i)^.*\\.(gb|gbc|cgb|sgb)(\\.gz)?$")) {
	// A GB ID takes up to 16 bytes from offset 0x134, stops at a zero byte and keeps only codes 33
	// to 127, so the title "MY GAME" gives "GB-MYGAME".
	if (is.skip (0x134) != 0x134) {
	  is.close ();
	  return null;
	}
	id = "GB-";
	for (int i = 0; i < 0x10; i++) {
	  int chr = is.read ();
	  if (chr == 0) {
	    break;
	  }
	  if (chr > 32 && chr < 128) {
	    id = id + (char) chr;
	  }
	}
      }
      else {
	if (path.matches ("(?i)^.*\\.(nes|vs)(\\.gz)?$")) {
	  device = "NES-";
	}
	else if (path.matches ("(?i)^.*\\.(fds)(\\.gz)?$")) {
	  device = "FDS-";
	}
	else if (path.matches ("(?i)^.*\\.(sms|sg|sc|sf)(\\.gz)?$")) {
	  device = "SMS-";
	}
	else if (path.matches ("(?i)^.*\\.(gg)(\\.gz)?$")) {
	  device = "GG-";
	}
	else {
	  device = "";
	}
	try {
	  byte [] crcbuf = new byte [256];
	  // A file shorter than 256 bytes, or a read that returns fewer bytes, gives null.
	  if (is.read (crcbuf, 0, crcbuf.length) != crcbuf.length) {
	    is.close ();
	    return null;
	  }
	  CRC32 crc = new CRC32 ();
	  crc.reset ();
	  crc.update (crcbuf);
	  // Zero-pads the hex CRC to eight digits, e.g. CRC 0x1A2B gives "00001A2B", and
	  // "NES-00001A2B" for a .nes file.
	  String paddedCrc = "00000000" + Long.toString (crc.getValue (),16).toUpperCase ();
	  id = device + paddedCrc.substring (paddedCrc.length () - 8);
	}
	catch (Exception e) {
	  try {
	    is.close ();
	  }
	  catch (Exception e2) {
	  }
	  // A failure while reading the block returns just the device prefix, e.g. "NES-", or an empty
	  // string for unknown extensions.
	  return device;
	}
      }
    }
    catch (Exception e) {
      // Other failures, such as a missing file, return whatever id held so far, which is null
      // before any format branch ran.
      return id;
    }
    try {
      is.close ();
    }
    catch (Exception e) {
    }
    return id;
  }

  /**
   * Pulls a plain-text list out of changelog.html for the share message, while the WebView shows
   * the full page. Returns false when the asset is missing or anything throws before the dialog is
   * shown, true otherwise.
   */
  public final boolean showChangelog (Runnable callback) {
    try {
      InputStream instream = activity.getAssets ().open ("changelog.html");
      BufferedReader reader = new BufferedReader (new InputStreamReader (instream));
      String line;
      String changelog = "\n";
      boolean text = false;
      while ((line = reader.readLine ()) != null) {
	if (!text) {
	  // The list starts after a line beginning "<UL " (with a space) and ends at "</UL>". Only
	  // lines starting with "<LI>" are kept, e.g. "<LI> Fixed <B>sound</B>" becomes "* Fixed
	  // sound".
	  if (line.matches ("^<UL .*")) {
	    text = true;
	  }
	}
	else {
	  if (line.matches ("^<LI>.*")) {
	    line = line.replaceAll ("^<LI>\\s*","* ").replaceAll ("<.*?\\/?>","");
	    changelog = changelog + line + "\n";
	  }
	  else if (line.matches ("^<\\/UL>.*")) {
	    break;
	  }
	}
      }
      instream.close ();
      WebView wv = new WebView (activity);
      wv.setBackgroundColor (Color.WHITE);
      wv.loadUrl ("file:///android_asset/changelog.html");

      String name = activity.getString (R.string.share_default_name);
      String subject = activity.getString (R.string.share_subject).replaceAll ("XXX",name).replaceAll ("YYY",appName + " " + versionName).replaceAll ("ZZZ",storeUrl);
      // The share message is the news_share_message resource with its placeholders filled,
      // followed by the extracted list; here YYY also carries the version name.
      String message = (activity.getString (R.string.news_share_message).replaceAll ("XXX",name).replaceAll ("YYY",appName + " " + versionName).replaceAll ("ZZZ",storeUrl)) + changelog;

      AlertDialog.Builder newsDialog = new AlertDialog.Builder (activity);
      newsDialog.setTitle (activity.getResources ().getString (R.string.news_title) + " " + appName);
      newsDialog.setView (wv);
      newsDialog.setCancelable (true);
      // Ok, Rate and Share all end with dialog.cancel(), so the cancel listener runs callback
      // after each button as well as on the back key.
      newsDialog.setPositiveButton ("Ok",new ChangelogOkListener (this));
      newsDialog.setNeutralButton ("Rate Me!",new RateListener (this));
      newsDialog.setNegativeButton ("Share",new ShareListener (this, subject, message));
      newsDialog.setOnCancelListener (new ChangelogCancelListener (this, callback));
      newsDialog.create ().show ();
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  public final void openFaq () {
    activity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("http://emu.example/EmuAndroid/#FAQ")));
  }

  /**
   * Acts only when the constructor started a tracking session.
   */
  public final void stopTracking () {
    if (tracker != null) {
      tracker.b ();
      tracker.d ();
    }
  }

  public final LinearLayout createAppListView () {
    LinearLayout view = null;
    LayoutInflater li = LayoutInflater.from (activity);
    view = (LinearLayout) li.inflate (R.layout.app_list, null);
    String myPackage = activity.getPackageName ();
    if (view != null) {
      // The view id is the last package segment without ".deluxe", e.g. "com.dalbenor.fmsx.deluxe"
      // gives "fmsx". Packages without a matching view are skipped.
      for (String appPackage : knownPackages) {
	String shortPackage = appPackage.replaceAll("\\.deluxe$", "").replaceAll(".*\\.","");
	TextView tv = (TextView) view.findViewById (activity.getResources ().getIdentifier (shortPackage,"id",myPackage));
	if (tv != null) {
	  if (myPackage.equals (appPackage)) {
	    tv.setTypeface (Typeface.DEFAULT_BOLD);
	  }
	  View parent = (View) tv.getParent ();
	  // The click target is the label's parent row, so the whole row responds, including the row
	  // of the running app.
	  parent.setOnClickListener (new AppSwitchListener (this, appPackage));
	  parent.setClickable (true);
	}
      }
    }
    return view;
  }

  /**
   * Keeps only the file name, e.g. "/sdcard/roms/game.sav" becomes storageDir + "/game.sav".
   */
  public final String getStoragePath (String path) {
    return storageDir + "/" + (new File (path)).getName ();
  }

  /**
   * new Handler() binds to the calling thread's Looper, so this must run on such a thread, such as
   * the UI thread; otherwise the constructor throws and the check is skipped without notice.
   */
  public final void checkForUpdate () {
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (activity);
      String packageName = activity.getPackageName ();
      Handler handler = new Handler ();
      (new VersionChecker(this, packageName, prefs, handler, new VersionCheckRunnable(this, packageName, prefs))).start ();
    }
    catch (Exception e) {
    }
  }

  /**
   * Returns the copy in storageDir when it exists and either the given file is absent or the
   * stored copy is newer; e.g. a given file modified at 100 and a stored one at 200 give the
   * stored file. Otherwise it returns the given path, even if neither file exists.
   */
  public final File resolveFile (String inputName) {
    File givenFile = new File (inputName);
    File storedFile = new File (storageDir + "/" + givenFile.getName ());
    return (storedFile.exists () && (!givenFile.exists () || storedFile.lastModified() > givenFile.lastModified())) ? storedFile : givenFile;
  }

  /**
   * A null packageName opens the publisher's listing instead of a single app. Devices whose
   * manufacturer equals the string below get web store links. Elsewhere the market: URI is tried
   * first, and if startActivity throws because no app handles it, the Play web page opens. A
   * non-null hint is shown afterwards as a long toast.
   */
  public final void openMarket (String packageName, String hint) {
    if (Build.MANUFACTURER.equals ("Amazon")) {
      activity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ((packageName != null) ? "http://www.amazon.com/gp/mas/dl/android?p=" + packageName : "http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName () + "&showAll=1")));
      logEvent ("KindleMarket " + packageName);
    }
    else {
      try {
	activity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ((packageName != null) ? "market://details?id=" + packageName : "market://search?q=pub:Sample+Publisher")));
      }
      catch (Exception e) {
	activity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ((packageName != null) ? "http://play.google.com/store/apps/details?id=" + packageName : "http://play.google.com/store/apps/developer?id=Sample+Publisher")));
      }
      logEvent ((packageName != null) ? "EmuMarket " + packageName : "EmuMarket");
    }
    if (hint != null) {
      Toast.makeText (activity.getApplicationContext (),hint,Toast.LENGTH_LONG).show ();
    }
  }

  /**
   * Opens the publisher's store listing (openMarket with no package).
   */
  public final void showDeals () {
    logEvent ("Deals");
    openMarket (null, null);
  }
  
  // Prefers a 192.168.x.* address, else the last non-loopback IPv4 address found
  public static String getLocalIpAddress () {
    String fallbackIp = null;
    Enumeration<NetworkInterface> en;
    try {
      en = NetworkInterface.getNetworkInterfaces ();
    }
    catch (Exception ex) {
      return null;
    }
    try {
      while (en.hasMoreElements ()) {
	for (Enumeration<InetAddress> enumIpAddr = en.nextElement ().getInetAddresses (); enumIpAddr.hasMoreElements ();) {
	  InetAddress inetAddress = enumIpAddr.nextElement ();
	  String host = inetAddress.getHostAddress ().toString ();
	  if (!inetAddress.isLoopbackAddress ()) {
	    if (host.matches ("192\\.168\\.\\d\\.\\d+")) {
	      return host;
	    }
	    if (host.matches ("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
	      fallbackIp = host;
	    }
	  }
	}
      }
    }
    catch (Exception ex) {
    }
    return fallbackIp;
  }

  /**
   * createAppListView wires a row for each entry that has a matching view in the layout, and
   * isStandalonePackage returns true for any package not listed here.
   */
  public static final String [] knownPackages = new String [] {
    "com.dalbenor.fmsx.deluxe",
    "com.dalbenor.speccy.deluxe",
    "com.dalbenor.colem.deluxe",
    "com.dalbenor.ines",
    "com.dalbenor.mg",
    "com.dalbenor.vgb",
    "com.dalbenor.vgba",
    "com.dalbenor.ati"
  };

  /**
   * Exact matches only: e.g. "com.dalbenor.ines.deluxe" is not listed, so it counts as standalone.
   */
  public static boolean isStandalonePackage (String packageName) {
    for (String appPackage : knownPackages) {
      if (packageName.equals (appPackage)) {
	return false;
      }
    }
    return true;
  }
}
