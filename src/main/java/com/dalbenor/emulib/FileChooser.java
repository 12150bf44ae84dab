/*
 * Lists a folder's files, picks an emulator package for the chosen file by the first matching
 * FileTypeFilter, and starts that package's com.dalbenor.emulib.MainActivity for a result. Zip
 * archives are first unpacked into a .gz file beside the archive. onCreate loads preferences and
 * manifest meta-data, builds the filter list, searches for an installed paid package and sets
 * adState. launchItem, onKeyDown and the callbacks a, b and c then move adState and runCount
 * between them. Folder scans, searches, unpacking and Dropbox transfers are handed to threads or
 * queues together with this activity and a ProgressDialog, and view settings and position are
 * written in onStop and read back in onCreate.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * List activity that browses storage, picks an emulator package for the chosen file by pattern and
 * starts its com.dalbenor.emulib.MainActivity. In lite builds without a paid package, launches are
 * gated by adState.
 */
public class FileChooser extends ListActivity implements ControllerListener, com.google.ads.b {

    /**
     * These ids are the menu resource ids themselves, so onMenuAction and onContextItemSelected
     * compare item ids against them directly. MENU_GRID (R.id.grid) is also the id used with
     * findViewById to fetch the layout's GridView.
     */
    private static final int
            MENU_ABOUT = R.id.about,
            MENU_DEALS = R.id.deals,
            MENU_SHARE = R.id.share,
            MENU_FILTER = R.id.filter,
            MENU_SETTINGS = R.id.settings,
            MENU_COVERFLOW = R.id.coverFlow,
            MENU_NAMES = R.id.realNames,
            MENU_SORT = R.id.sortByDate,
            MENU_UI = R.id.whiteUi,
            MENU_GRID = R.id.grid,
            MENU_ZXDB = R.id.worldOfSpectrum,
            MENU_DBOX = R.id.dropbox,
            MENU_UPLOAD = R.id.upload,
            MENU_LOADMETA = R.id.download,
            MENU_FLAG = R.id.flag,
            MENU_TRASH = R.id.trash,
            MENU_DELETE = R.id.delete;

    /**
     * Passed to startActivityForResult and switched on in onActivityResult.
     */
    private static final int
            REQ_EMULATE = 0,
            REQ_COVERFLOW = 1,
            REQ_SETTINGS = 2;


	/**
	 * Each row holds a package name, a short name and a filename regex with an inline
	 * case-insensitive flag and an optional ".gz" suffix. onCreate appends the rows in this order,
	 * and openFile takes the first match, so among these rows "game.rom" goes to fmsx rather than
	 * colem and "disk.dsk" to fmsx ahead of speccy. The short-name lookup matches by package
	 * prefix, so vgba must stay before vgb: "com.dalbenor.vgba" also starts with
	 * "com.dalbenor.vgb".
	 */
	private static final String lut[][] = {
		{
            "com.dalbenor.zip", "zip",
            ".*\\.(?i)(zip)",
		},
		{
			"com.dalbenor.vgba", "vgba",
			".*\\.(?i)(gba|agb)(\\.gz)?",
		},
		{
			"com.dalbenor.vgb", "vgb",
			".*\\.(?i)(gb|gbc|cgb|sgb)(\\.gz)?",
		},
		{
            "com.dalbenor.ines", "ines",
			".*\\.(?i)(nes|fds)(\\.gz)?",
		},
		{
            "com.dalbenor.mg", "mg",
			".*\\.(?i)(sms|gg|sc|sg|sf)(\\.gz)?",
		},
		{
            "com.dalbenor.fmsx", "fmsx",
			".*\\.(?i)(rom|dsk|fdi)(\\.gz)?",
		},
		{
            "com.dalbenor.speccy", "speccy",
			".*\\.(?i)(z80|sna|tap|tzx|trd|img|dsk|scl|mgt|fdi|\\$)(\\.gz)?",
		},
		{
			"com.dalbenor.colem", "colem",
			".*\\.(?i)(rom|dsk|cv|col)(\\.gz)?",
        },
    };



	/**
	 * Stored as "RunCount". It counts launches made while adState is 2 plus calls to b() while
	 * adState is below 2, and ads are enforced when it reaches a multiple of 5 in launchItem or a
	 * nonzero multiple of 3 at startup.
	 */
	private int runCount;
	// 0: ad must be shown first, 1: ad pending, 2: free to launch, 3: ad clicked
	private int adState;
	/**
	 * Counts successful openFile calls in this session; onKeyDown only blocks the back key once
	 * this is above zero.
	 */
	private int filesOpened;
	/**
	 * elapsedRealtime stamps: EmuStart logs the gap since the last stop, and EmuStop logs the time
	 * spent since the last start.
	 */
	private long lastEmuStart;
	private long lastStopTime;
	/**
	 * Baseline for the ad event durations; set in onCreate and reset at the end of every c() call.
	 */
	private long adTime;
	private long startTime;

    AppHelper appHelper;
    /**
     * Raw Vector of FileTypeFilter. Index 0 holds the app's own pattern and the lut rows follow;
     * lookups stop at the first match.
     */
    Vector filters;
	FileListAdapter adapter;
    /**
     * Null in standalone builds, and every Dropbox path checks for that.
     */
    DropboxManager remoteStore;


	/**
	 * The app's filename regex from the "filePattern" meta-data, ".*" when absent; also handed to
	 * FileSearchThread for searches.
	 */
	String filePattern;
    private String aboutTitle;
    private String aboutAuthor;
    private String aboutText;

	LinearLayout toolBar;
    private AdView adView;
	LinearLayout adContainer;
	private LinearLayout rootLayout;

	/**
	 * First visible row, stored as "LastPos" and passed back to browseDirectory to restore the
	 * scroll position.
	 */
	int lastPos;
    long lastTime;
    Drawable defaultIcon;


    private boolean icadeEnabled;

    private boolean hasCovers;
	private boolean hasWoS;
	/**
	 * Set from the "noFileOK" meta-data; adds a NO FILE entry at the top of listings.
	 */
	boolean noFileOk;
    private boolean whiteUI;

    boolean sortByDate;
    boolean showRealNames;
	boolean gridMode;
	private BoxArtFetcher boxArtFetcher;
	/**
	 * Non-null only when an installed package from AppHelper.knownPackages declares all three
	 * emulib activities; a non-null value switches ad enforcement off.
	 */
	private PackageInfo paidPackage;



	private Controller controller;
	/**
	 * Set on the first connect event and not cleared afterwards, so disconnect toasts appear only
	 * after a connect has been seen.
	 */
	private boolean controllerConnected;


	/**
	 * A null list is replaced by a new one. The parent entry is inserted at index 0 first, then NO
	 * FILE also at index 0, so [a, b] with a parent and noFileOk becomes [NO FILE, .., a, b].
	 */
	static List addSpecialEntries(FileChooser chooser, List list, String parent) {
		if (list == null)
			list = new ArrayList();

		if (parent != null) {
			FileEntry up = new FileEntry(
				chooser, "..", chooser.getString(R.string.parent_folder), parent, null
			);
			up.icon = chooser.getResources().getDrawable(R.drawable.parent_folder);
			FileEntry.markDirectory(up);
			list.add(0, up);
		}

		if (chooser.noFileOk)
			list.add(0, new FileEntry(
				chooser, "NO FILE", chooser.getString(R.string.no_file), null, chooser.defaultIcon
			));

		return list;
	}

    /**
     * When an ad container with an AdMob id exists, only a toast is shown and adState is left
     * alone, so launches stay blocked until b() sets it to 3. Otherwise the deluxe package's
     * market page opens and adState becomes 2, which lets the next launch proceed.
     */
    private void showAdRequirement() {
		if (appHelper.admobId != null && adContainer != null) {
			Toast.makeText(
				this, getString(R.string.ad_enforced).replace("XXX", appHelper.appName), Toast.LENGTH_LONG
			).show();

			appHelper.logEventWithValue("AdEnforced", SystemClock.elapsedRealtime() - adTime);

		} else {
			appHelper.openMarket(
				getPackageName() + ".deluxe",
                getString(R.string.buy_deluxe).replace("XXX", appHelper.appName)
			);
			appHelper.logEventWithValue("MarketEnforced", SystemClock.elapsedRealtime() - startTime);
			adState = 2;
		}
	}

	void browseDirectory(File f, int pos) {
		// A null, missing or non-folder path falls back to the external storage root; currentPath
		// of "" lands here because File("") does not exist.
		if (f == null || !f.exists() || !f.isDirectory())
			f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");

		currentPath = f.getAbsolutePath();
		lastPos = pos;
		setTitle(appHelper.appName + " | Browsing " + currentPath);

		ArrayList entries = new ArrayList();
		ArrayList files = new ArrayList();
		ProgressDialog pd;
		PatternFileFilter filter = new PatternFileFilter(this, filters);
		Handler h = new Handler();
		ShowDialogRunnable runSDR = new ShowDialogRunnable(
			this, pd = new ProgressDialog(this)
		);

		pd.setCancelable(false);
		pd.setMessage(getString(R.string.scanning).replace("XXX", currentPath));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner appears only if ShowDialogRunnable fires after one second. ListRefreshTask
		// is handed the same handler, runnable and dialog along with the entries list.
		h.postDelayed(runSDR, 1000);

		// The scan runs on a separate thread, which receives the folder, the filter, both lists
		// and a Handler bound to the calling thread's looper.
		new FileListThread(
			this,
            f, filter, entries, files, new Handler(),
            new ListRefreshTask(this, entries, f, pos, h, runSDR, pd)
		).start();
	}

	/**
	 * Passing null rebuilds the adapter from the current adapter's items. This is how setGridMode
	 * and setWhiteUI swap the item layout without rescanning. If both the list and the adapter are
	 * null, nothing happens.
	 */
	void updateAdapter(List files) {
		if (files == null && adapter != null)
			files = adapter.getItems();

		if (files != null) {
			if (gridMode) {
                GridView gridView = (GridView)rootLayout.findViewById(MENU_GRID);
				adapter = new FileListAdapter(this, this, whiteUI? R.layout.grid_item_white : R.layout.grid_item, files);
				gridView.setAdapter(adapter);

			} else {
                ListView listView = getListView();
				adapter = new FileListAdapter(this, this, whiteUI? R.layout.list_item_white : R.layout.list_item, files);
				listView.setFastScrollEnabled(false);		// Fast scroll is switched off
				setListAdapter(adapter);					// while the adapter is replaced
				listView.setFastScrollEnabled(true);
			}
		}
	}


	/**
	 * Visibility is set on every call, so the call from onCreate, where mode already equals
	 * gridMode, still shows the right view. The adapter is rebuilt only when the mode actually
	 * changes.
	 */
	private void setGridMode(boolean mode) {

        GridView gridView = (GridView)rootLayout.findViewById(MENU_GRID);

		getListView().setVisibility(mode ? View.GONE : View.VISIBLE);
		gridView.setVisibility(mode ? View.VISIBLE : View.GONE);

		if (mode != gridMode) {
			gridMode = mode;
			updateAdapter(null);
		}
	}

	/**
	 * checked is the item's state after onOptionsItemSelected has toggled it. Ids not handled here
	 * make the method return false, so the caller can pass them on.
	 */
	private boolean onMenuAction(int id, boolean checked) {
		boolean done = true;

		if (id == MENU_ABOUT)
			finish();

		else if (id == MENU_DEALS)
			appHelper.showDeals();

		else if (id == MENU_SHARE) {
			appHelper.logEvent("AppShare");
			appHelper.shareNews(null, null, null);

		}
		else if (id == MENU_SETTINGS) {
			startActivityForResult(new Intent(getBaseContext(), Preferences.class), REQ_SETTINGS);

        } else if (id == MENU_DBOX) {
			processDropboxRequest();

		}
		else if (id == MENU_NAMES) {
			// Both the names and sort options re-browse the current folder at lastPos, so the new
			// setting is applied to a fresh listing.
			showRealNames = checked;
			browseDirectory(new File(currentPath), lastPos);

        } else if (id == MENU_SORT) {
			sortByDate = checked;
			browseDirectory(new File(currentPath), lastPos);

        } else if (id == MENU_UI) {
			setWhiteUI(checked);

        } else if (id == MENU_GRID) {
			setGridMode(checked);

        } else if (id == MENU_FILTER) {
			ProgressDialog pd;
			// The search thread is built first so the cancel listener can be given it; it starts
			// only after the dialog is showing.
			Thread thread = new FileSearchThread(
				this, filePattern, new SearchResultHandler(this, pd = new ProgressDialog(this))
			);

			pd.setCancelable(true);
			pd.setTitle(getString(R.string.search_title));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getString(R.string.search_message));

			pd.setOnCancelListener(new ThreadCancelListener(this, thread));
			pd.show();

			thread.start();

        } else if (id == MENU_COVERFLOW) {
			appHelper.logEvent("Gallery");

			// CoverFlow answers with REQ_COVERFLOW, and onActivityResult opens the returned path.
			startActivityForResult(
				new Intent()
					.setAction(Intent.ACTION_VIEW)
					.setData(Uri.fromFile(new File(currentPath)))
					.setClassName(getPackageName(), "com.dalbenor.emulib.CoverFlow"),
				REQ_COVERFLOW
			);
        } else if (id == MENU_ZXDB) {
			// The class is loaded by name. Any failure, including the class being absent, is
			// ignored, and the "WoS" event is then not logged.
			try {
				startActivity(new Intent(
					Intent.ACTION_MAIN, null, getBaseContext(),
					Class.forName("com.dalbenor.emulib.WorldOfSpectrum")
				));

				appHelper.logEvent("WoS");

			} catch (Exception ex) {}

		} else
			done = false;

		return done;
	}

	/**
	 * Returns true when an emulator was started or unpacking began. Returns false when no filter
	 * matches, the archive holds no usable file, unpacking fails, or starting MainActivity throws.
	 * A null or empty path launches the app's own package with no file.
	 */
	boolean openFile(String path) {
		String emu;

        if (path != null && !path.equals("")) {
            emu = null;
            // The first matching filter wins. With filePattern ".*", every path goes to the app's
            // own package, because its filter sits at index 0.
            Iterator i = filters.iterator();
			while (i.hasNext()) {
				FileTypeFilter next = (FileTypeFilter)i.next();
				if (next.pattern.matcher(path).matches()) {
					emu = next.packageName;
					break;
				}
            }

            if (emu == null)
                return false;
		} else
			emu = getPackageName();

		File inflated = null;
		if (emu.equals("com.dalbenor.zip")) {	// "unzip" the file behind user's back
			ZipFile zip = null;
			try {
				zip = new ZipFile(path);
				Enumeration entries = zip.entries();
				ZipEntry first = null;
                emu = null;

				// Walks the entries until a file entry matches a filter for some other package,
				// leaving first on that entry. Filters for com.dalbenor.zip are skipped, so a
				// nested archive is never chosen.
				while ((emu == null) && entries.hasMoreElements()) {
					first = (ZipEntry)entries.nextElement();
					if (first.isDirectory())
						continue;

					for (FileTypeFilter next: (Vector<FileTypeFilter>)filters) {
                        if (next.pattern.matcher(first.getName()).matches()) {
							if (!next.packageName.equals("com.dalbenor.zip")) {
                                emu = next.packageName;
								break;
							}
						}
					}
				}

				if (emu != null) {
					String zipName = first.getName();

					// Example: "/sdcard/roms/pack.zip" holding "games/mario.nes" gives
					// "/sdcard/roms/mario.nes.gz", which the ines pattern accepts through its
					// optional ".gz".
					inflated = new File(
						path.replaceFirst("[^/]*$", "") +
                        zipName.replaceFirst("^.*/", "") +
						".gz"
					);

					// An existing .gz is reused without unpacking again, and control falls through
					// to launch it.
					if (!inflated.exists()) {
						final InputStream is = zip.getInputStream(first);
						final GZIPOutputStream os = new GZIPOutputStream(new FileOutputStream(inflated));
						final String outFile = inflated.getAbsolutePath();
						final byte buf[] = new byte[16384];
						final ProgressDialog pd = new ProgressDialog(this);

						pd.setCancelable(false);
						pd.setMessage(getString(R.string.unpacking).replace("XXX", inflated.getName()));
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.setProgress(0);
						// The maximum is the entry's uncompressed size in KiB: 524288 bytes gives
						// 512.
						pd.setMax((int)first.getSize() / 1024);
						pd.show();

						new Thread(new ZipCompressTask(
							this, zip, is, buf, os, new FileOperationHandler(this, pd), outFile
						)).start();

						zip = null;	// ZipCompressTask closes it
						// No emulator is started by this call; with zip set to null, the finally
						// block leaves the archive open.
						return true;
					}

				} else
					return false;

			} catch (Exception ex) {
				// Any failure is treated like a missing match, and a partly written .gz is deleted
				// below.
				emu = null;
			} finally {
				try { if (zip != null) zip.close(); } catch (Exception ex) {}
			}

			if (emu == null) {
				if (inflated != null)
					inflated.delete();
				return false;
			}

			// The emulator receives the .gz path, not the archive path.
			path = inflated.getAbsolutePath();
		}

		// Integrity check against the packaged resource value
		if (appHelper.classesCrc != (getResources().getInteger(R.integer.checksum) & 0xFFFFFFFFL))
			finish();

		try {
			// Every emulator package must expose com.dalbenor.emulib.MainActivity. If starting it
			// throws, the market is opened for that package instead.
			startActivityForResult(
                new Intent()
					.setAction(Intent.ACTION_VIEW)
					.setClassName(emu, "com.dalbenor.emulib.MainActivity")
					.setData(path != null? Uri.fromFile(new File(path)) : Uri.EMPTY),
                REQ_EMULATE
			);

			// This stamp is used by the EmuStop duration in onActivityResult.
			lastEmuStart = SystemClock.elapsedRealtime();
			appHelper.logEventWithValue("EmuStart", lastEmuStart - lastStopTime);
			return true;

		} catch (Exception ex) {
			appHelper.openMarket(emu, getString(R.string.no_emulator));
			return false;
		}
	}

	/**
	 * An adState of 0 or below blocks the launch. Otherwise adState is recomputed before opening,
	 * and the current launch goes ahead even when the new state will block the next one.
	 */
	void launchItem(FileEntry fe) {
		if (adState <= 0) {
			showAdRequirement();

		} else {
			try {
				if (adState == 2)
					++runCount;

				// Example: runCount 4 in state 2 becomes 5, and 5 % 5 == 0 gives state 1 (or 0
				// without AdMob). After b() the count is 6 and the state 3, so the next launch
				// recomputes 6 % 5 != 0 and sets 2.
				adState = (appHelper.isStandalone() && (paidPackage == null && runCount % 5 == 0)) ?
                        (appHelper.admobId == null ? 0 : 1) : 2;

				fe.clearFlags();
				if (openFile(fe.getPath()))
					++filesOpened;

			} catch (Exception ex) {
				Toast.makeText(
					this, "Failed opening " + fe.getName() + ": " + ex.toString(), Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	/**
	 * Non-standalone builds with a remoteStore list the Dropbox root; standalone builds get the
	 * deluxe market page instead.
	 */
	private void processDropboxRequest() {
		if (!appHelper.isStandalone()) {
			if (remoteStore != null) {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(true);
				pd.setTitle(getString(R.string.dropbox_title));
				pd.setMessage(getString(R.string.dropbox_listing));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setOnCancelListener(new DropboxCancelListener(this));
				pd.show();

				remoteStore.queueListing("/", new DropboxListHandler(this, pd));
			}
		} else {
			appHelper.openMarket(
				getPackageName() + ".deluxe",
                getString(R.string.deluxe_only).replace("XXX", appHelper.appName)
			);

			appHelper.logEvent("DBoxBlock");
		}
	}

	/**
	 * Follows the same pattern as setGridMode: backgrounds are always applied, and the adapter is
	 * rebuilt only when the value changes.
	 */
	private void setWhiteUI(boolean on) {
		GridView gridView = (GridView)rootLayout.findViewById(MENU_GRID);

		getListView().setBackgroundResource(on ? R.drawable.white_background : R.drawable.dark_background);
		gridView.setBackgroundResource(on ? R.drawable.white_background : R.drawable.dark_background);

		if (on != whiteUI) {
			whiteUI = on;
			updateAdapter(null);
		}
	}

	/**
	 * Standalone builds always show the toolbar; other builds follow the "NeedToolBar" preference.
	 */
	private void setToolBarVisible(boolean mode) {
		if (toolBar != null)
			toolBar.setVisibility((appHelper.isStandalone() || mode) ? View.VISIBLE : View.GONE);
	}


    /**
     * Acts only on file entries that have a path. Remote entries queue four downloads, the ROM
     * included, and local entries queue three, which matches the dialog's maximum.
     */
    private void downloadArtwork(FileEntry fe) {
		if (remoteStore != null && fe.getPath() != null && !fe.isDirectory()) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(true);
			pd.setTitle(getString(R.string.download_title));
			pd.setMessage(getString(R.string.download_message).replace("XXX", fe.getName()));
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setOnCancelListener(new DropboxCancelListener(this));
			pd.setProgress(0);
			pd.setMax(fe.isRemote()? 4 : 3);
			pd.show();

			// Strips the last extension: "/sdcard/roms/zelda.gbc" becomes "/sdcard/roms/zelda",
			// giving zelda.sta and zelda.sav, while the screenshot name stays zelda.gbc.png.
			String pathBase = fe.getPath().replaceFirst("\\.[^\\.]*$", "");
			DownloadHandler handler = new DownloadHandler(this, pd, fe);

			if (fe.isRemote()) {
				remoteStore.queueDownload(pathBase + ".sta", true, handler);
				remoteStore.queueDownload(pathBase + ".sav", true, handler);

				remoteStore.queueDownload(fe.getPath() + ".png", true, handler);
				remoteStore.queueDownload(fe.getPath(), true, handler);

			} else {
				remoteStore.queueDownload(pathBase + ".sta", false, handler);
				remoteStore.queueDownload(pathBase + ".sav", false, handler);

				remoteStore.queueDownload(fe.getPath() + ".png", false, handler);
			}
		}
    }


    /**
     * Absolute path of the folder on screen, stored as "Path"; it is empty before the first save.
     */
    String currentPath;

	@Override
	protected void onActivityResult(int reqCode, int result, Intent data) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		switch (reqCode) {
			case REQ_COVERFLOW:
				if (result == RESULT_OK && data != null && (data.getData() != null))
					openFile(data.getData().getPath());
				break;

			case REQ_EMULATE:
				lastStopTime = SystemClock.elapsedRealtime();
				appHelper.logEventWithValue("EmuStop", lastStopTime - lastEmuStart);

				// The stored preference may now differ from the field, and flipping makes the
				// field match it.
				if (whiteUI != prefs.getBoolean("WhiteUI", whiteUI))
					setWhiteUI(!whiteUI);

				setToolBarVisible(prefs.getBoolean("NeedToolBar", true));

				// Without an adapter there is no listing yet, so the folder is rescanned;
				// otherwise the current entries are redrawn.
				if (adapter == null)
					browseDirectory(new File(currentPath), lastPos);
				else
					adapter.notifyDataSetChanged();

				break;

			case REQ_SETTINGS:
				if (whiteUI != prefs.getBoolean("WhiteUI", whiteUI))
					setWhiteUI(!whiteUI);

				setToolBarVisible(prefs.getBoolean("NeedToolBar", true));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle b) {
		PackageManager pm = getPackageManager();

		super.onCreate(b);
		// All duration baselines start from the same instant.
		startTime = lastStopTime = adTime = SystemClock.elapsedRealtime();
        appHelper = new AppHelper(this);

		// These defaults remain in force if the meta-data block below throws.
		noFileOk = hasWoS = hasCovers = false;
		paidPackage = null;
		filters = new Vector(16);

        controller = Controller.getInstance(this);
		controllerConnected = false;

        remoteStore = appHelper.isStandalone()? null : new DropboxManager(this);
        boxArtFetcher = new BoxArtFetcher();
        filePattern = ".*";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showRealNames = prefs.getBoolean("ShowRealNames", true);
		sortByDate = prefs.getBoolean("SortByDate", false);

		whiteUI = prefs.getBoolean("WhiteUI", false);
        // Grid mode defaults to on for devices that report the TV feature.
        gridMode = prefs.getBoolean("Grid", pm.hasSystemFeature("com.google.android.tv"));
		icadeEnabled = prefs.getBoolean("CfgICADE", false);
        lastPos = prefs.getInt("LastPos", 0);
        lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
        runCount = prefs.getInt("RunCount", 0);

        rootLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.file_chooser, null);
		setContentView(rootLayout);


        GridView gridView = (GridView)rootLayout.findViewById(MENU_GRID);
        ListView listView = getListView();

		registerForContextMenu(listView);
		registerForContextMenu(gridView);

		// The divider fades from fully transparent gray to opaque gray; only the alpha byte
		// differs between the two colors.
		listView.setDivider(new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{ 0x808080, 0xFF808080 }
		));

		listView.setDividerHeight(2);
		gridView.setOnItemClickListener(new FileItemClickListener(this));

		// Both calls pass the current field values, so they only set backgrounds and visibility;
		// the adapter does not exist yet.
		setWhiteUI(whiteUI);
		setGridMode(gridMode);

		boolean showTool = false;
		// If the app has no meta-data, meta is null and the first getBoolean throws. The empty
		// catch then leaves filters empty and the defaults above, and openFile rejects every
		// non-empty path.
		try {
			ApplicationInfo ai = pm.getApplicationInfo(
				getPackageName(), PackageManager.GET_META_DATA
			);

			pm.getPackageInfo(getPackageName(), 0);
			Bundle meta = ai.metaData;

			noFileOk = meta.getBoolean("noFileOK");

			showTool = meta.getBoolean("toolBar");
			hasWoS = meta.getBoolean("hasWoS");
			hasCovers = meta.getBoolean("hasCovers");

			filePattern = meta.getString("filePattern");
			filePattern = filePattern != null? filePattern : ".*";

			defaultIcon = appHelper.appIcon;

			aboutTitle = meta.getString("aboutTitle");
			aboutTitle = aboutTitle != null? aboutTitle : appHelper.appName;
			aboutAuthor = meta.getString("aboutAuthor");
			aboutText = meta.getString("aboutText");

			String emu = getPackageName();
			String shortName = null;
			// The short name comes from the first lut row whose package is a prefix of this one.
			for (String l[]: lut) {
                if (emu.startsWith(l[0])) {
					shortName = l[1];
					break;
				}
			}

			// The app's own file pattern comes first, followed by the known emulators

			filters.add(new FileTypeFilter(
				this, emu, shortName, filePattern
			));

			// Null cells fall back to the app's own package, then to the package name as short
			// name, then to ".*".
			for (String l[]: lut) {
				filters.add(new FileTypeFilter(
					this, l[0] != null? l[0] : emu,
                    l[1] != null? l[1] : (l[0] != null? l[0] : emu),
                    l[2] != null? l[2] : ".*"
                ));
			}

		} catch (Exception ex) {}

        // The paid-package search is skipped only when the device is rooted and the app is
        // patched.
        if (!appHelper.isRooted() || !appHelper.isPatched()) {
            // Look for an installed paid emulator with the full set of activities
            for (String known: AppHelper.knownPackages) {
                try {
                    // A lookup that throws, for example for a package that is not installed,
                    // clears paidPackage and moves on to the next name.
                    paidPackage = pm.getPackageInfo(known, PackageManager.GET_ACTIVITIES);
                    if (paidPackage.activities != null) {
                    	// Bits 1, 2 and 4 mark the three activity names; 7 means all three are
                    	// present, and that stops both loops.
                    	int mask = 0;

                        for (ActivityInfo active: paidPackage.activities) {
							if (active.name.equals("com.dalbenor.emulib.FileChooser"))
								mask |= 1;
							else if (active.name.equals("com.dalbenor.emulib.MainActivity"))
								mask |= 2;
							else if (active.name.equals("com.dalbenor.emulib.Preferences"))
								mask |= 4;

							if (mask == 7)
								break;
						}

						if (mask != 7)
							paidPackage = null;
						else
							break;
					} else
						paidPackage = null;

				} catch (Exception ex) {
					paidPackage = null;
				}
			}
		}

		// Startup gate: runCount 3, 6, 9 and so on gives 1 with AdMob or 0 without it, and a
		// runCount of 0 never gates.
		adState = (appHelper.isStandalone() && (paidPackage == null && runCount != 0 && runCount % 3 == 0)) ?
            (appHelper.admobId == null ? 0 : 1) : 2;
		filesOpened = 0;

		currentPath = prefs.getString("Path", "");
		appHelper.logEvent("AppStart");


		Runnable task = new ChooserRefreshTask(this);
		String lastVer = prefs.getString("Version", "");
		boolean reallyUpgraded = false;

		// A null versionName adopts the stored one, so no upgrade is detected and onStop writes
		// the same value back.
		if (appHelper.versionName == null)
			appHelper.versionName = lastVer;
		else if (!appHelper.versionName.equals(lastVer)) {
			reallyUpgraded = true;
			appHelper.logEvent("Upgrade " + lastVer + "=>" + appHelper.versionName);
			// The changelog receives the refresh task, and the branches below then never run or
			// pass it again.
			appHelper.showChangelog(task);
		}

        appHelper.checkForUpdate();

		if (appHelper.isStandalone()) {
			if (paidPackage != null)
				appHelper.logEvent("PaidAppFound " + paidPackage.packageName);

			else if (appHelper.admobId != null) {
				adContainer = new LinearLayout(this);

				adView = new AdView(this, com.google.ads.f.a, appHelper.admobId);
				adContainer.setGravity(android.view.Gravity.CENTER);
				adContainer.setHorizontalGravity(android.view.Gravity.CENTER);
				adView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
				));
				adView.setVisibility(View.VISIBLE);
				adView.a(this);
				adView.setEnabled(true);
				adView.a(new com.google.ads.c());
				adContainer.addView(adView);

			} else
				adContainer = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.ad_placeholder, null);
		}

		// The toolbar is taken from inside the ad container when it has one; otherwise an app list
		// view is used if the "toolBar" meta-data is true.
		toolBar = adContainer != null? (LinearLayout)adContainer.findViewById(R.id.toolBar) : null;
		if (toolBar == null && showTool)
			toolBar = appHelper.createAppListView();

		// Finishes when classesCrc differs from the resource value read as unsigned 32 bits; the
		// mask turns -1 into 4294967295.
		if (appHelper.classesCrc != (getResources().getInteger(R.integer.checksum) & 0xFFFFFFFFL))
			finish();

		// The ad container takes the adArea slot in preference to a separate toolbar.
		if (adContainer != null || toolBar != null) {
			((LinearLayout)findViewById(R.id.adArea)).addView(
                adContainer != null? adContainer : toolBar
			);
        }

		setToolBarVisible(prefs.getBoolean("NeedToolBar", true));

		// init runs before setListener; the listener's callbacks arrive through a Handler on this
		// thread.
		controller.init();
		controller.setListener(this, new Handler());

		// Non-standalone builds on a rooted device with the patch detected show a dialog and then
		// finish.
		if (!appHelper.isStandalone() && appHelper.isRooted() && appHelper.isPatched()) {
			AppHelper.showDialogAndFinish(
				this, appHelper.appName + " Hack Alert", 
                getString(R.string.hack_alert).replace("XXX", appHelper.appName),
                getString(R.string.hack_alert_button)
			);

		} else {
			// The about dialog appears only while runCount is 0 or 1 and the meta-data gives an
			// author or text. Its callback is null after an upgrade, because the changelog already
			// holds the task.
			if (runCount >= 2 || (aboutAuthor == null && aboutText == null)) {
				if (!reallyUpgraded)
					task.run();

			} else
				AppHelper.showDialogWithCallback(
					this, aboutTitle,
                    (aboutAuthor != null ? aboutAuthor : "") +
					((aboutAuthor != null && aboutText != null) ? "\n\n" : "") +
                    (aboutText != null ? aboutText : ""),
                    "Ok", reallyUpgraded? null : task
				);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration cfg) {
		// The first visible row is read before the content view is reattached and restored
		// afterwards.
		int pos = getListView().getFirstVisiblePosition();

		super.onConfigurationChanged(cfg);
		setContentView(rootLayout);
		setSelection(pos);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The context menu info id is cast to int and used as the adapter index.
		final int id = (int)((AdapterView.AdapterContextMenuInfo)menuInfo).id;
		final FileEntry fe = adapter.getEntry(id);

		// Only file entries with a path get the file menu; folders and special entries get none.
		if (fe.getPath() != null && !fe.isDirectory()) {
			getMenuInflater().inflate(R.menu.file_context, menu);
			menu.setHeaderTitle(appHelper.appName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_options, menu);

		// The WoS and cover items are hidden according to the meta-data flags, and the check marks
		// mirror the current fields.
		if (!hasWoS)
			menu.findItem(R.id.worldOfSpectrum).setVisible(false);

		if (!hasCovers)
			menu.findItem(R.id.coverFlow).setVisible(false);

		menu.findItem(MENU_NAMES).setChecked(showRealNames);
        menu.findItem(MENU_SORT).setChecked(sortByDate);
		menu.findItem(MENU_UI).setChecked(whiteUI);
        menu.findItem(MENU_GRID).setChecked(gridMode);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null)
			controller.exit();
		appHelper.logEventWithValue("AppStop", SystemClock.elapsedRealtime() - startTime);

        appHelper.stopTracking();
    }

	@Override
	public boolean onKeyDown(int code, KeyEvent evt) {
		// iCade mapping: a null result swallows the key. A different code re-dispatches the mapped
		// event and consumes this one. The same code continues below with the mapped event.
		if (icadeEnabled) {
			if ((evt = InputHandler.mapKeyEvent(evt)) == null)
				return true;

			else if (evt.getKeyCode() != code) {
				dispatchKeyEvent(evt);
				return true;
			}
        }

        switch (code) {
			case KeyEvent.KEYCODE_SEARCH:
				onMenuAction(MENU_FILTER, false);
				return true;

			case KeyEvent.KEYCODE_BUTTON_SELECT:
                if (hasCovers)
                    onMenuAction(MENU_COVERFLOW, false);
				return true;

			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_START:
				// Gamepad face buttons and START are sent as ENTER with the same action, matching
				// onKeyUp so that down and up arrive in pairs.
				dispatchKeyEvent(new KeyEvent(evt.getAction(), KeyEvent.KEYCODE_ENTER));
				return true;

			case KeyEvent.KEYCODE_BACK:
				// Back is consumed while the ad gate is closed after a file has been opened this
				// session.
				if (filesOpened > 0 && adState <= 0) {
					showAdRequirement();
					return true;
				}
				break;
		}

		return super.onKeyDown(code, evt)? true:false;
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent evt) {
		dispatchKeyEvent(new KeyEvent(evt.getAction(), evt.getKeyCode()));
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent evt) {
		if (icadeEnabled) {
			if ((evt = InputHandler.mapKeyEvent(evt)) == null)
				return true;

			else if (evt.getKeyCode() != code) {
				dispatchKeyEvent(evt);
				return true;
			}
        }

        switch (code) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_START:
				dispatchKeyEvent(new KeyEvent(evt.getAction(), KeyEvent.KEYCODE_ENTER));
				return true;
		}

		return super.onKeyUp(code, evt)? true:false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		// Entries with a null name are ignored. Folders open scrolled to the top, remote files are
		// downloaded, and local files are launched.
		final FileEntry fe = adapter.getEntry(pos);

		super.onListItemClick(l, v, pos, id);
		if (fe.getName() != null) {
			if (fe.isDirectory())
				browseDirectory(new File(fe.getPath()), 0);

			else if (fe.isRemote()) {
				lastPos = l != null? l.getFirstVisiblePosition() : 0;
				downloadArtwork(fe);

			} else {
				lastPos = l != null? l.getFirstVisiblePosition() : 0;
				launchItem(fe);
			}
		}
	}

	@Override
	public void onMotionEvent(MotionEvent evt) {}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = true;

		int id = item.getItemId();
		// Uses the same int-cast id index as onCreateContextMenu.
		int fileId = (int)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
		FileEntry fe = adapter.getEntry(fileId);
		String path = fe.getPath();

		if (id == MENU_SHARE) {
			appHelper.logEvent("GameShare");
			// The share text gets a path only for file entries.
			appHelper.shareNews(null, null, path == null || fe.isDirectory()? null : path);

		} else if (id == MENU_UPLOAD) {
			if (!appHelper.isStandalone()) {
				if (remoteStore != null && fe.getPath() != null && !fe.isDirectory()) {
					ProgressDialog pd = new ProgressDialog(this);
					pd.setCancelable(true);
					pd.setCanceledOnTouchOutside(true);
					pd.setTitle(getString(R.string.upload_title));
					pd.setMessage(getString(R.string.upload_message).replace("XXX", fe.getName()));
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.setOnCancelListener(new DropboxCancelListener(this));
					pd.setProgress(0);
					pd.setMax(4);
					pd.show();

					// Same naming as downloadArtwork: for "zelda.gbc", the files are zelda.sta,
					// zelda.sav, zelda.gbc.png and the ROM itself. Only the ROM is queued with
					// true.
					String pathBase = fe.getPath().replaceFirst("\\.[^\\.]*$", "");
					UploadHandler handler = new UploadHandler(this, pd);

					remoteStore.queueUpload(pathBase + ".sta", false, handler);
					remoteStore.queueUpload(pathBase + ".sav", false, handler);

					remoteStore.queueUpload(fe.getPath() + ".png", false, handler);
					remoteStore.queueUpload(fe.getPath(), true, handler);
				}
			} else {
				appHelper.openMarket(
					getPackageName() + ".deluxe",
                    getString(R.string.deluxe_only).replace("XXX", appHelper.appName)
				);

				appHelper.logEvent("DBoxBlock");
			}

		} else if (id == MENU_LOADMETA) {
			// Standalone builds get the deluxe market page instead of a download.
			if (!appHelper.isStandalone())
				downloadArtwork(fe);

			else {
				appHelper.openMarket(
					getPackageName() + ".deluxe",
                    getString(R.string.deluxe_only).replace("XXX", appHelper.appName)
				);

				appHelper.logEvent("DBoxBlock");
			}

		}
		else if (id == MENU_FLAG) {
			// The ROM id is logged with the name, or "???" when no id is returned.
			String hash = AppHelper.getRomId(path);

			appHelper.logEventWithDetail("BadFile", (hash != null? hash : "???") + ": " + fe.getName());
			Toast.makeText(this, getString(R.string.file_flagged), Toast.LENGTH_LONG).show();

        } else if (id == MENU_TRASH) {
			if (path != null && !fe.isDirectory()) {
				appHelper.resolveFile(path + ".png").delete();

				// State file example: "/sdcard/roms/zelda.gbc" gives "/sdcard/roms/zelda.sta". For
				// "/sdcard/my.dir/game", the last dot is followed by a slash, so ".sta" is
				// appended to give "game.sta".
				String statePath = path.matches("^.*\\.[^/\\.]*$")?
                        path.replaceAll("\\.[^/\\.]*$", ".sta") : (path + ".sta");
				appHelper.resolveFile(statePath).delete();
				// The entry is replaced by a fresh FileEntry for the same file, so the list
				// reflects the deleted files.
				adapter.setEntry(fileId, new FileEntry(this, new File(path)));
			}
        } else if (id == MENU_DELETE) {
            if (path != null && !fe.isDirectory()) {
                File file = new File(path);
                File altFile = new File(appHelper.getStoragePath(path));

                // Deletion happens only through DeleteClickListener after confirmation; it gets
                // both the file and its storage-path counterpart.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.delete_title));
                builder.setMessage(getString(R.string.delete_message).replace("XXX", file.getName()));

                builder.setNegativeButton(getString(R.string.cancel), new DismissClickListener(this));
                builder.setPositiveButton(getString(R.string.delete), new DeleteClickListener(
                        this, path, file, altFile, fileId
                ));

                AlertDialog alrt = builder.create();
                alrt.setCanceledOnTouchOutside(true);
                alrt.show();
            }
		}
		else
			done = false;

		return done;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is toggled before acting, so onMenuAction sees the new state.
		if (item.isCheckable())
            item.setChecked(!item.isChecked());

        return onMenuAction(item.getItemId(), item.isChecked());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controller != null)
			controller.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null)
			controller.onResume();
		// Dropbox authentication completion is attempted on every resume.
		if (remoteStore != null)
			remoteStore.completeAuth();
	}

	@Override
	public void onStateEvent(StateEvent se) {
		// A disconnect toasts only if a connect was seen earlier.
		if (se.getState() == StateEvent.STATE_CONNECTION) {
			if (se.getAction() == StateEvent.ACTION_CONNECTED)
				controllerConnected = true;

			if (controllerConnected) {
				Toast.makeText(
					this,
                    getString(se.getAction() == StateEvent.ACTION_CONNECTED ?
                            R.string.controller_connected : R.string.controller_disconnected),
                    Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// commit writes synchronously. runCount saved here feeds the startup gate on the next
		// launch.
		SharedPreferences.Editor editor =
			PreferenceManager.getDefaultSharedPreferences(this).edit();

		editor.putString("Version", appHelper.versionName);
		editor.putString("Path", currentPath);
		editor.putBoolean("ShowRealNames", showRealNames);
		editor.putBoolean("SortByDate", sortByDate);
		editor.putBoolean("WhiteUI", whiteUI);
		editor.putBoolean("Grid", gridMode);
		editor.putLong("LastTime", System.currentTimeMillis());
		editor.putInt("LastPos", lastPos);
		editor.putInt("RunCount", runCount);
		editor.commit();
	}


    @Override
    public final void a() {
		// Logs the time since adTime and changes no state.
		appHelper.logEventWithValue("AdFailed", SystemClock.elapsedRealtime() - adTime);
	}

	@Override
	public final void b() {
        // From state 0 or 1 this also advances runCount. State 3 counts as free to launch in
        // launchItem, which recomputes it.
        if (adState < 2)
            ++runCount;

        adState = 3;
		appHelper.logEventWithValue("AdClicked", SystemClock.elapsedRealtime() - adTime);
	}

	@Override
	public final void c() {
		long now = SystemClock.elapsedRealtime();
		// State 1 drops to 0 with a toast, so launches block until b(). adTime is reset on every
		// call, so each interval is measured from the previous call.
		if (adState == 1) {
			Toast.makeText(
				this, getString(R.string.ad_required).replace("XXX", appHelper.appName), Toast.LENGTH_LONG
			).show();

			adState = 0;
			appHelper.logEventWithValue("AdRequired", now - adTime);
		}

		appHelper.logEventWithValue("AdPresented", now - adTime);
		adTime = now;
    }
}
