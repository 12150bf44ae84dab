/*
 * Drives the file chooser screen under Robolectric and checks listing, sorting, opening ROMs and
 * zips, search, checkable options, the context menu, the Dropbox view, version checks, the
 * changelog, the cover views and the toolbar. Each test writes files into a temporary root folder,
 * stores that folder as the saved Path, then launches the activity as the launcher would through
 * start(). Listings arrive by replacing the adapter rather than updating it, so relist() and
 * waitFor() pump the main looper until a new adapter object appears before names() reads it. A
 * local version server and the dropbox.folder system property are set before each test and cleared
 * after it.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	/**
	 * Package name the app runs under here; launch intents, package lookups, store links and
	 * resource ids by name are all resolved against it.
	 */
	private static final String PKG = "com.dalbenor.vgba";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private VersionServer versions;
	private File root;
	private File dropbox;
	private ActivityController<FileChooser> ctl;
	/**
	 * Captured when the test instance is made, so tearDown can undo the switch to a German default
	 * locale in the Dropbox test.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		// Local server answering version lookups; its URL is stored under VersionServer so the
		// chooser's start-up check queries it.
		versions = VersionServer.start(0);
		prefs().edit().putString("VersionServer", versions.getUrl()).commit();
		// The root name holds a space and a '$', so every path these tests build carries both
		// characters through listing, intents and file operations.
		root = tmp.newFolder("Deals $5");
		dropbox = tmp.newFolder("dropbox");
		// Files written to this folder are what the Dropbox view lists, and uploads are expected
		// to land here.
		System.setProperty("dropbox.folder", dropbox.getPath());
	}

	@After
	public void tearDown() {
		// Stops the server and clears both global settings so no test leaks them into the next
		// one.
		versions.stop();
		System.clearProperty("dropbox.folder");
		Locale.setDefault(locale);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String versionName() throws Exception {
		return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PKG, 0).versionName;
	}

	/**
	 * Writes into whatever root currently is; tests that reassign root to a subfolder get their
	 * files there.
	 */
	private File file(String name, byte[] data) throws Exception {
		File f = new File(root, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * A real 4x4 PNG, so code that decodes screenshots or covers receives a valid image rather
	 * than empty bytes.
	 */
	private static byte[] png() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/**
	 * Alternates running queued main-looper work with 10 ms sleeps so background threads can
	 * finish and post their results; after 500 rounds, about five seconds plus looper time, it
	 * stops and the final assertion fails.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue(done.getAsBoolean());
	}

	// As the launcher starts it, on the saved Path; a returning user skips the changelog.
	private FileChooser start(boolean returning) throws Exception {
		SharedPreferences.Editor e = prefs().edit().putString("Path", root.getPath());
		// Storing the current version name marks the user as returning; without it the changelog
		// dialog shows and listing waits for it to close, as the first-run test checks.
		if (returning) e.putString("Version", versionName());
		e.commit();
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(PKG, FileChooser.class.getName());
		ctl = Robolectric.buildActivity(FileChooser.class, i).setup();
		FileChooser fc = ctl.get();
		// Only a returning user gets an adapter without further input; on a first run it stays
		// null until the dialog closes, so waiting here would time out.
		if (returning) waitFor(() -> fc.adapter != null);
		return fc;
	}

	/**
	 * Display names in adapter order, including '..' at position 0 when the listing has it.
	 */
	private static List<String> names(FileChooser fc) {
		List<String> n = new ArrayList<>();
		for (int i = 0; i < fc.adapter.getCount(); i++) n.add(fc.adapter.getEntry(i).getName());
		return n;
	}

	/**
	 * Works because each relist installs a new adapter object; an action that refills the same
	 * adapter would make this wait time out.
	 */
	private static void relist(FileChooser fc, Runnable action) {
		FileListAdapter old = fc.adapter;
		action.run();
		waitFor(() -> fc.adapter != old);
	}

	private static void click(FileChooser fc, String name) {
		// indexOf gives -1 for a name not listed, which clicks no real row, so callers must pass a
		// listed name.
		int pos = names(fc).indexOf(name);
		// No row view is passed; the item id is the same as the position.
		fc.getListView().performItemClick(null, pos, pos);
	}

	private static void menu(FileChooser fc, int id) {
		RoboMenu m = new RoboMenu(fc);
		fc.onCreateOptionsMenu(m);
		// A fresh menu is built on each call so visibility reflects current state, and the test
		// fails if the item is hidden before it is selected.
		assertTrue(m.findItem(id).isVisible());
		fc.onOptionsItemSelected(m.findItem(id));
	}

	private static void context(FileChooser fc, int id, String name) {
		int pos = names(fc).indexOf(name);
		// The chooser reads the target row from the item's menu info, so this stub item answers
		// with an AdapterContextMenuInfo for the named entry's position.
		fc.onContextItemSelected(new RoboMenuItem(id) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
		// Runs work the action posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started(Activity a) {
		// Pops the next started intent; each call consumes one, so null means nothing more was
		// started.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Passes only for a VIEW intent aimed at this package's emulator screen and carrying the given
	 * file's path.
	 */
	private static void assertOpened(Activity a, File rom) {
		Intent i = started(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(new ComponentName(PKG, "com.dalbenor.emulib.MainActivity"), i.getComponent());
		assertEquals(rom.getPath(), i.getData().getPath());
	}

	@Test
	public void browseListsFoldersFirstSortedAndWalksDownAndUp() throws Exception {
		new File(root, "sub").mkdir();
		file("b.gba", new byte[0]);
		file("a.gba", new byte[0]);
		file("z.zip", new byte[0]);
		file("notes.txt", new byte[0]);
		FileChooser fc = start(true);
		// notes.txt is left out, '..' comes first, folders precede files, and files are ordered by
		// name.
		assertEquals(Arrays.asList("..", "sub", "a.gba", "b.gba", "z.zip"), names(fc));
		assertTrue(fc.getTitle().toString().endsWith("Browsing " + root.getPath()));
		relist(fc, () -> click(fc, "sub"));
		assertEquals(Arrays.asList(".."), names(fc));
		assertTrue(fc.getTitle().toString().endsWith(new File(root, "sub").getPath()));
		// '..' walks back up to the parent, restoring the original title.
		relist(fc, () -> click(fc, ".."));
		assertTrue(fc.getTitle().toString().endsWith("Browsing " + root.getPath()));
	}

	@Test
	public void tappingRomStartsTheEmulatorWithItsFileUri() throws Exception {
		File rom = file("a.gba", new byte[0]);
		FileChooser fc = start(true);
		click(fc, "a.gba");
		assertOpened(fc, rom);
		// Launching the emulator leaves the chooser open.
		assertFalse(fc.isFinishing());
	}

	@Test
	public void zipOpensItsFirstMatchingMemberUnpackedBesideIt() throws Exception {
		byte[] data = "ROMDATA".getBytes();
		// The first member has no data and a non-ROM name; the ROM sits inside a subfolder, so it
		// must be matched by its name rather than taken as the first entry.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.putNextEntry(new ZipEntry("roms/game.gba"));
			z.write(data);
		}
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "docs.zip")))) {
			z.putNextEntry(new ZipEntry("readme.txt"));
		}
		FileChooser fc = start(true);
		// An archive with no matching member starts nothing.
		click(fc, "docs.zip");
		assertNull(started(fc));
		click(fc, "pack.zip");
		// A progress dialog is showing while the member is unpacked and closes when the work
		// finishes.
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		waitFor(() -> !pd.isShowing());
		// The member is written beside the zip under its own name plus .gz, gzip-compressed and
		// without the subfolder, and that file is what the emulator receives.
		File gz = new File(root, "game.gba.gz");
		assertOpened(fc, gz);
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(gz.toPath()))) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void searchListsMatchesBelowTheStorageRootAndCancelDropsIt() throws Exception {
		File storage = new File("/storage");
		// The search starts from /storage; the folder is created only if absent and removed
		// afterwards only if this test made it.
		boolean made = !storage.exists() && storage.mkdir();
		// The nanoTime suffix keeps the folder unique, so files left by an earlier run cannot
		// match.
		File dir = new File(storage, "fc-test-" + System.nanoTime());
		try {
			dir.mkdirs();
			new File(dir, "found.gba").createNewFile();
			new File(dir, "skip.txt").createNewFile();
			FileChooser fc = start(true);
			relist(fc, () -> menu(fc, R.id.filter));
			assertTrue(fc.getTitle().toString().endsWith("Search Results"));
			// Entry 0 of the results points back at the folder being browsed.
			assertEquals(root.getPath(), fc.adapter.getEntry(0).getPath());
			assertTrue(names(fc).contains("found.gba"));
			assertFalse(names(fc).contains("skip.txt"));

			FileListAdapter shown = fc.adapter;
			// Pressing search again then cancelling its dialog must keep the results on screen;
			// the sleep and idle give any search still running a chance to post a new adapter
			// before assertSame checks none did.
			fc.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
			ShadowDialog.getLatestDialog().cancel();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(shown, fc.adapter);
		} finally {
			new File(dir, "found.gba").delete();
			new File(dir, "skip.txt").delete();
			dir.delete();
			if (made) storage.delete();
		}
	}

	@Test
	public void checkableOptionsRelistRestyleAndAreRemembered() throws Exception {
		// A 0xC0-byte header with four bytes at offset 0xAC makes a.gba list as 'Test Game'; b.gba
		// has no header and keeps its file name.
		byte[] header = new byte[0xC0];
		System.arraycopy("TESX".getBytes(), 0, header, 0xAC, 4);
		file("a.gba", header).setLastModified(1000000000000L);
		file("b.gba", new byte[0]).setLastModified(1600000000000L);
		FileChooser fc = start(true);
		// Sorting uses the shown names: Test Game is a.gba, yet it follows b.gba.
		assertEquals(Arrays.asList("..", "b.gba", "Test Game"), names(fc));
		// After one toggle the list shows file names, and the value stored under ShowRealNames on
		// stop is false.
		relist(fc, () -> menu(fc, R.id.realNames));
		assertEquals(Arrays.asList("..", "a.gba", "b.gba"), names(fc));
		// With date sorting, b.gba, modified later, comes before a.gba, so the newest file leads.
		relist(fc, () -> menu(fc, R.id.sortByDate));
		assertEquals(Arrays.asList("..", "b.gba", "a.gba"), names(fc));
		relist(fc, () -> menu(fc, R.id.whiteUi));
		// White UI swaps the list background for the white drawable.
		assertEquals(R.drawable.white_background, shadowOf(fc.getListView().getBackground()).getCreatedFromResId());
		// Grid mode needs no relist: it hides the list and shows the grid view.
		menu(fc, R.id.grid);
		assertEquals(View.GONE, fc.getListView().getVisibility());
		assertEquals(View.VISIBLE, fc.findViewById(R.id.grid).getVisibility());
		// Pausing and stopping is when all four checkable options must have reached preferences.
		ctl.pause().stop();
		assertFalse(prefs().getBoolean("ShowRealNames", true));
		assertTrue(prefs().getBoolean("SortByDate", false));
		assertTrue(prefs().getBoolean("WhiteUI", false));
		assertTrue(prefs().getBoolean("Grid", false));
	}

	@Test
	public void contextMenuSharesFlagsTrashesAndDeletesAfterConfirming() throws Exception {
		// ROM plus five companions sharing its base name: screenshot, state, save, cheats and
		// frozen state.
		File rom = file("Cash$Rush.gba", new byte[0]);
		File shot = file("Cash$Rush.gba.png", png());
		File state = file("Cash$Rush.sta", new byte[1]);
		File save = file("Cash$Rush.sav", new byte[1]);
		File cheats = file("Cash$Rush.cht", new byte[1]);
		File frozen = file("Cash$Rush.gba.frz", new byte[1]);
		FileChooser fc = start(true);

		context(fc, R.id.share, "Cash$Rush.gba");
		Intent chooser = started(fc);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing sends the screenshot PNG inside a chooser, not the ROM file.
		assertEquals(shot.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		context(fc, R.id.flag, "Cash$Rush.gba");
		assertEquals(fc.getString(R.string.file_flagged), ShadowToast.getTextOfLatestToast());

		// Entry 1 is the ROM, after '..'.
		FileEntry before = fc.adapter.getEntry(1);
		// Trash removes the screenshot and state but keeps the save, and the row is rebuilt as a
		// new entry object.
		context(fc, R.id.trash, "Cash$Rush.gba");
		assertFalse(shot.exists());
		assertFalse(state.exists());
		assertTrue(save.exists());
		assertNotSame(before, fc.adapter.getEntry(1));

		// Answering no to the confirmation leaves ROM and save untouched.
		context(fc, R.id.delete, "Cash$Rush.gba");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rom.exists() && save.exists());
		// A confirmed delete removes the ROM and every companion still present, leaving only '..'.
		context(fc, R.id.delete, "Cash$Rush.gba");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rom.exists() || save.exists() || cheats.exists() || frozen.exists());
		assertEquals(Arrays.asList(".."), names(fc));
	}

	@Test
	public void dropboxListsUploadsDownloadsAndOpensARemoteRom() throws Exception {
		File remote = new File(dropbox, "remote$1.gba");
		Files.write(remote.toPath(), "REMOTE".getBytes());
		// Fixed modification time so the date in the remote entry's size text can be predicted.
		remote.setLastModified(1500000000000L);
		File rom = file("a.gba", "ROM".getBytes());
		File state = file("a.sta", "STATE".getBytes());
		File save = file("a.sav", "SAVE".getBytes());
		file("a.gba.png", png());
		AuthActivity.a = null;
		// Under a German default locale the expected date text below is built with the same
		// locale's DateFormat.
		Locale.setDefault(Locale.GERMANY);
		FileChooser fc = start(true);

		// The first Dropbox selection starts AuthActivity; creating it and then pausing and
		// resuming the chooser completes sign-in, after which the remote listing appears.
		menu(fc, R.id.dropbox);
		Intent auth = started(fc);
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		Robolectric.buildActivity(AuthActivity.class, auth).create();
		ctl.pause().resume();
		waitFor(() -> fc.getTitle().toString().endsWith("DropBox Contents"));
		assertEquals(Arrays.asList("..", "remote$1.gba"), names(fc));
		assertTrue(fc.adapter.getEntry(1).isRemote());
		// Size text ends with the remote file's date in the default locale's date format, followed
		// by ')'.
		assertTrue(fc.adapter.getEntry(1).getSizeText().endsWith(DateFormat.getDateInstance().format(new Date(1500000000000L)) + ")"));

		// '..' leaves the remote listing and returns to the local folder.
		relist(fc, () -> click(fc, ".."));
		// Upload sends the ROM together with its state, save and screenshot while a progress
		// dialog shows.
		context(fc, R.id.upload, "a.gba");
		Dialog up = ShadowDialog.getLatestDialog();
		waitFor(() -> !up.isShowing());
		for (String n : new String[] { "a.gba", "a.sta", "a.sav", "a.gba.png" })
			assertTrue(n, new File(dropbox, n).exists());

		// Download restores a.sta from its remote copy; the local save survives although its
		// remote copy is gone, and the ROM stays.
		state.delete();
		new File(dropbox, "a.sav").delete();
		context(fc, R.id.download, "a.gba");
		Dialog down = ShadowDialog.getLatestDialog();
		waitFor(() -> !down.isShowing());
		assertArrayEquals("STATE".getBytes(), Files.readAllBytes(state.toPath()));
		assertTrue(rom.exists() && save.exists());

		// Cancelling the dialog that the next Dropbox selection shows, then selecting it again,
		// still reaches the remote listing.
		menu(fc, R.id.dropbox);
		ShadowDialog.getLatestDialog().cancel();
		menu(fc, R.id.dropbox);
		waitFor(() -> fc.getTitle().toString().endsWith("DropBox Contents"));
		// A remote ROM is fetched into the cache folder under its own name and opened from there
		// once the copy completes.
		click(fc, "remote$1.gba");
		waitFor(() -> shadowOf(fc).peekNextStartedActivity() != null);
		File cached = new File(fc.getCacheDir(), "remote$1.gba");
		assertOpened(fc, cached);
		assertArrayEquals("REMOTE".getBytes(), Files.readAllBytes(cached.toPath()));
	}

	private static int versionCode() throws Exception {
		return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PKG, 0).versionCode;
	}

	@Test
	public void higherListedVersionOpensTheStorePageAndCloses() throws Exception {
		// The other package's large number is ignored; only this package's line, one above the
		// installed code, counts.
		versions.setLines("com.dalbenor.other: 9999", PKG + ": " + (versionCode() + 1));
		FileChooser fc = start(true);
		// The chooser opens this package's store page, shows a toast with XXX replaced by the app
		// name, and finishes.
		waitFor(fc::isFinishing);
		assertEquals(Uri.parse("market://details?id=" + PKG), started(fc).getData());
		assertEquals(fc.getString(R.string.old_version_hint).replace("XXX", "VGBA"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowerOrEqualListedVersionChangesNothing() throws Exception {
		// Listed codes one below and equal to the installed one; each run stores the code under
		// GVC and starts nothing.
		for (int code : new int[] { versionCode() - 1, versionCode() }) {
			// GVC is cleared so waiting for it proves this run's check has completed.
			prefs().edit().remove("GVC").commit();
			versions.setLines(PKG + ": " + code);
			FileChooser fc = start(true);
			waitFor(() -> prefs().contains("GVC"));
			// The sleep and idle let any follow-up posted after GVC is written run before
			// asserting that nothing happened.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(code, prefs().getInt("GVC", -1));
			assertFalse(fc.isFinishing());
			assertNull(started(fc));
		}
	}

	@Test
	public void firstRunShowsTheChangelogAndListsAfterItCloses() throws Exception {
		file("a.gba", new byte[0]);
		FileChooser fc = start(false);
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(news.isShowing());
		// The changelog title is the news title followed by the app name.
		assertEquals(fc.getString(R.string.news_title) + " VGBA", shadowOf(news).getTitle().toString());
		// Listing is held back while the changelog is showing.
		assertNull(fc.adapter);
		news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> fc.adapter != null);
		assertTrue(names(fc).contains("a.gba"));
		ctl.pause().stop();
		// The version name is saved on stop, so the next start counts as returning.
		assertEquals(versionName(), prefs().getString("Version", null));
	}

	@Test
	public void coverFlowShowsScreenshotsAndOpensTheTappedRom() throws Exception {
		(root = new File(root, "Hits #1")).mkdir();
		File rom = file("a.gba", new byte[0]);
		file("a.gba.png", png());
		file("a.sav", new byte[1]);
		file("b.gba", new byte[0]);
		FileChooser fc = start(true);
		// The SELECT button launches CoverFlow directly.
		fc.onKeyDown(KeyEvent.KEYCODE_BUTTON_SELECT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertEquals(CoverFlow.class.getName(), started(fc).getComponent().getClassName());
		// The menu entry starts it for a result instead, passing the current folder as data.
		menu(fc, R.id.coverFlow);
		ShadowActivity.IntentForResult req = shadowOf(fc).getNextStartedActivityForResult();
		assertEquals(root.getPath(), req.intent.getData().getPath());

		CoverFlow cf = Robolectric.buildActivity(CoverFlow.class, req.intent).setup().get();
		// Only a.gba has a screenshot, so CoverFlow shows one entry and b.gba is left out.
		assertEquals(1, cf.adapter.getCount());
		assertEquals("a.gba", ((TextView) cf.findViewById(R.id.coverTitle)).getText().toString());
		// The save icon appears because a.sav exists; with no .cht file there is no cheat icon.
		assertNotNull(((ImageView) cf.findViewById(R.id.saveIcon)).getDrawable());
		assertNull(((ImageView) cf.findViewById(R.id.cheatIcon)).getDrawable());
		// The gallery is the container's first child; tapping it reports RESULT_OK.
		Gallery g = (Gallery) cf.container.getChildAt(0);
		g.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(cf).getResultCode());

		// Handing CoverFlow's result back makes the chooser open the picked ROM.
		shadowOf(fc).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(cf).getResultIntent());
		assertOpened(fc, rom);
	}

	@Test
	public void fileGalleryListsRomsWithCoversAndReturnsTheTappedOne() throws Exception {
		(root = new File(root, "Hits #1")).mkdir();
		File a = file("a.gba", new byte[0]);
		// a.gba has a .png cover and b.gba a .box cover; c.gba has none and is omitted, giving two
		// entries.
		file("a.gba.png", png());
		file("b.gba", new byte[0]);
		file("b.gba.box", png());
		file("c.gba", new byte[0]);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(root), RuntimeEnvironment.getApplication(), FileGallery.class);
		FileGallery fg = Robolectric.buildActivity(FileGallery.class, i).setup().get();
		assertEquals(2, fg.adapter.getCount());
		// The order of the two entries is not fixed, so a.gba's position is looked up first.
		int pos = fg.adapter.getPath(0).equals(a.getPath()) ? 0 : 1;
		assertEquals(new File(root, "b.gba").getPath(), fg.adapter.getPath(1 - pos));
		Gallery g = (Gallery) fg.container.getChildAt(0);
		g.performItemClick(null, pos, pos);
		assertTrue(fg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fg).getResultCode());
		assertEquals(a.getPath(), shadowOf(fg).getResultIntent().getData().getPath());
		// Started without data, the gallery finishes at once.
		assertTrue(Robolectric.buildActivity(FileGallery.class, new Intent(Intent.ACTION_MAIN)).setup().get().isFinishing());
	}

	@Test
	public void settingsOpenAndOnReturnWhiteUiAndToolbarAreReread() throws Exception {
		FileChooser fc = start(true);
		assertEquals(View.VISIBLE, fc.toolBar.getVisibility());
		menu(fc, R.id.settings);
		ShadowActivity.IntentForResult req = shadowOf(fc).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), req.intent.getComponent().getClassName());
		// Preferences changed while the settings screen is open are reread when its result
		// arrives, whatever the result code.
		prefs().edit().putBoolean("WhiteUI", true).putBoolean("NeedToolBar", false).commit();
		shadowOf(fc).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertEquals(R.drawable.white_background, shadowOf(fc.getListView().getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, fc.toolBar.getVisibility());
	}

	@Test
	public void toolbarSwitchesAppsOrOpensTheStoreAndMenuOpensDealsAndShare() throws Exception {
		FileChooser fc = start(true);
		menu(fc, R.id.deals);
		// The deals entry opens a store search by publisher.
		assertEquals(Uri.parse("market://search?q=pub:Sample+Publisher"), started(fc).getData());
		menu(fc, R.id.share);
		Intent share = started(fc);
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// Registers a store activity for market links and an installed sibling app; with
		// checkActivities on, a start that no activity resolves fails instead of being recorded.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		install(pm, new ComponentName("com.android.vending", "Store"), market);
		install(pm, new ComponentName("com.dalbenor.vgb", "com.dalbenor.emulib.FileChooser"), new IntentFilter(Intent.ACTION_MAIN));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		// The ines entry is not installed: its store page opens with an install hint and the
		// chooser stays open.
		appEntry(fc, "ines").performClick();
		assertEquals(Uri.parse("market://details?id=com.dalbenor.ines"), started(fc).getData());
		assertEquals(fc.getString(R.string.install_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(fc.isFinishing());

		// The vgb entry is installed: its chooser is launched and this one finishes.
		appEntry(fc, "vgb").performClick();
		assertEquals(new ComponentName("com.dalbenor.vgb", "com.dalbenor.emulib.FileChooser"), started(fc).getComponent());
		assertTrue(fc.isFinishing());
	}

	private static void install(ShadowPackageManager pm, ComponentName cn, IntentFilter filter) throws Exception {
		// Implicit intents only resolve to filters that include the DEFAULT category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addActivityIfNotPresent(cn);
		pm.addIntentFilterForActivity(cn, filter);
	}

	private static View appEntry(FileChooser fc, String name) {
		// Finds the toolbar view through the resource id with that name in this package and
		// returns its parent, the view that takes the click.
		return (View) fc.toolBar.findViewById(fc.getResources().getIdentifier(name, "id", PKG)).getParent();
	}
}
