/*
 * Drives StateExchange under Robolectric against an in-memory ExchangeServer, covering listing,
 * upload, an empty-name refusal, download and a failed download. Each test gets a fresh server on
 * a free port and a fresh ROM in a temporary folder, and setUp points both the ExchangeServer and
 * StatesServer settings at that server. start() opens the activity as a view of the ROM and
 * returns once the progress dialog closes. waitFor pumps the main looper while background requests
 * run, so results posted back are handled.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class StateExchangeTest {

	/**
	 * Each test gets its own directory, so the game.sta and game.gba.png written beside the ROM
	 * never leak between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ExchangeServer server;
	private File rom;

	@Before
	public void setUp() throws Exception {
		server = ExchangeServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("ExchangeServer", server.getUrl()).putString("StatesServer", server.getUrl()).commit();
		rom = tmp.newFile("game.gba");
		// A zero-filled 0xC0-byte ROM with "WXYZ" at offset 0xAC. The listing test shows the
		// GBA-WXYZ entry and not GBA-OTHR, so the id sent to the server follows from these four
		// bytes.
		byte[] data = new byte[0xC0];
		System.arraycopy("WXYZ".getBytes(), 0, data, 0xAC, 4);
		Files.write(rom.toPath(), data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A 4×4 PNG gives screen bytes that decode as a real image.
	 */
	private static byte[] png() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) {
		// Up to 500 rounds of idling plus a 10 ms sleep, about 5 s; the final assert turns a
		// timeout into a test failure instead of a hang.
		for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue(done.getAsBoolean());
	}

	private static void waitForProgress() {
		// Relies on the progress dialog being the most recently shown dialog.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// As MainActivity's exchange menu item starts it (request 3), then waits for the list.
	private StateExchange start() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), RuntimeEnvironment.getApplication(), StateExchange.class);
		StateExchange ex = Robolectric.buildActivity(StateExchange.class, i).setup().get();
		waitForProgress();
		return ex;
	}

	/**
	 * A null convertView builds a fresh row view on each call.
	 */
	private static View row(StateExchange ex, int pos) {
		return ex.getListAdapter().getView(pos, null, ex.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog click(StateExchange ex, int pos) {
		// The position is passed as both position and id, and the idle lets the click's dialog
		// appear before it is fetched.
		ex.getListView().performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listsTheStatesTheServerHoldsForTheRom() {
		server.add("GBA-WXYZ", "Boss fight", 1700000000L, new byte[] { 1 }, png());
		server.add("GBA-OTHR", "Elsewhere", 1700000001L, new byte[] { 2 }, png());
		StateExchange ex = start();
		// Two rows: the header plus the one entry whose id matches; the GBA-OTHR entry is filtered
		// out by the server.
		assertEquals(2, ex.getListAdapter().getCount());
		View header = row(ex, 0);
		assertEquals(ex.getString(R.string.exchange_header_title), text(header, R.id.entryTitle));
		View entry = row(ex, 1);
		// The server date is in seconds, so 1700000000 is shown as 1700000000000 ms in the default
		// date-time format.
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(1700000000000L)), text(entry, R.id.entryTitle));
		assertEquals("Boss fight", text(entry, R.id.entryDetail));
		ImageView image = entry.findViewById(R.id.entryImage);
		// The screenshot loads after the row is built, so the test waits for the drawable.
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void listsEachStateOfAOneLineReplyAndFinishesWithoutAction() throws Exception {
		HttpServer one = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		one.createContext("/", x -> {
			// Both entries arrive on a single line with one trailing newline, which checks that
			// entries are split within a line.
			byte[] b = "<key>1</key><name>A</name><date>1</date><key>2</key><name>B</name><date>2</date>\n".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		one.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("ExchangeServer", "http://127.0.0.1:" + one.getAddress().getPort() + "/").commit();
		StateExchange ex = start();
		// Stopping is safe here because start() returned only after the list was fetched.
		one.stop(0);
		assertEquals(3, ex.getListAdapter().getCount());
		assertEquals("A", text(row(ex, 1), R.id.entryDetail));
		assertEquals("B", text(row(ex, 2), R.id.entryDetail));
		Intent none = new Intent(RuntimeEnvironment.getApplication(), StateExchange.class);
		// An intent without data makes the activity finish during setup.
		assertTrue(Robolectric.buildActivity(StateExchange.class, none).setup().get().isFinishing());
		waitForProgress();
	}

	@Test
	public void uploadsTheRomStateAndScreenshotUnderTheGivenName() throws Exception {
		byte[] png = png();
		// The state file is the ROM name with .sta in place of .gba, and the screenshot is the
		// full ROM name plus .png.
		Files.write(new File(tmp.getRoot(), "game.sta").toPath(), "STATE".getBytes());
		Files.write(new File(tmp.getRoot(), "game.gba.png").toPath(), png);
		StateExchange ex = start();
		// Row 0 is the header, and clicking it asks for a name to upload under.
		AlertDialog d = click(ex, 0);
		assertEquals(ex.getString(R.string.name_title), shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText("  My save ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForProgress();
		assertEquals(2, ex.getListAdapter().getCount());
		assertEquals("My save", text(row(ex, 1), R.id.entryDetail));
		// Key 1 because the server started empty and the first add takes nextKey 1.
		assertArrayEquals("STATE".getBytes(), server.get(1)[0]);
		assertArrayEquals(png, server.get(1)[1]);
	}

	@Test
	public void emptyNameShowsTheEmptyNameDialogAndUploadsNothing() throws Exception {
		Files.write(new File(tmp.getRoot(), "game.sta").toPath(), "STATE".getBytes());
		Files.write(new File(tmp.getRoot(), "game.gba.png").toPath(), png());
		StateExchange ex = start();
		AlertDialog d = click(ex, 0);
		((EditText) shadowOf(d).getView()).setText("   ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only an idle is needed here, because no upload and no progress dialog start.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ex.getString(R.string.empty_name_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Nothing is stored under key 1 and the list still holds just the header row.
		assertNull(server.get(1));
		assertEquals(1, ex.getListAdapter().getCount());
	}

	@Test
	public void downloadWritesTheStateBesideTheRomAndReturnsOk() throws Exception {
		server.add("GBA-WXYZ", "Boss fight", 1700000000L, "REMOTE".getBytes(), png());
		StateExchange ex = start();
		AlertDialog d = click(ex, 1);
		assertEquals(ex.getString(R.string.exchange_title), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A successful download finishes the activity with RESULT_OK after writing the state
		// beside the ROM.
		waitFor(ex::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ex).getResultCode());
		assertArrayEquals("REMOTE".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "game.sta").toPath()));
	}

	@Test
	public void downloadThatCannotBeWrittenSaysSoAndStaysOpen() throws Exception {
		server.add("GBA-WXYZ", "Boss fight", 1700000000L, "REMOTE".getBytes(), png());
		StateExchange ex = start();
		// Both mkdir calls must succeed, so neither path existed yet; with directories in their
		// place, writing the downloaded bytes fails.
		assertTrue(ex.stateFile.mkdir());
		assertTrue(new File(ex.exchangeUtil.getStoragePath(ex.stateFile.getPath())).mkdirs());
		click(ex, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForProgress();
		// The toast names the file and then appends the error detail, and the activity stays open.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed saving game.sta: "));
		assertFalse(ex.isFinishing());
	}
}
