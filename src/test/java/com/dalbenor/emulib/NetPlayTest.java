/*
 * Drives the NetPlay activity in Robolectric against a stub lobby server that is started fresh for
 * each test and named in the NetPlayServer preference. Each test starts the activity, waits for
 * its lobby fetch to end, then reads rows through the list adapter or clicks them. A click either
 * finishes the activity with a result intent whose action carries the chosen address, or opens a
 * text dialog that answer() fills in. The ROM written in setUp supplies the game that lobby
 * entries are matched against.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.NetPlayServer;

@RunWith(RobolectricTestRunner.class)
public class NetPlayTest {

	/**
	 * Holds the ROM and any reply file, and is emptied by JUnit after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private NetPlayServer lobby;
	private File rom;

	@Before
	public void setUp() throws Exception {
		// The 6666 given here reappears as the port in every lobby row and in the Port result
		// extra that the tests check.
		lobby = NetPlayServer.start(0, 6666);
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the activity built afterwards reads this URL and
		// queries the stub.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NetPlayServer", lobby.getUrl()).commit();
		rom = tmp.newFile("game.gba");
		byte[] data = new byte[0xC0];
		// Only ABCD at offset 0xAC is set. The first test shows that a host registered as GBA-ABCD
		// is listed while GBA-ZZZZ is not, so these bytes decide which lobby entries count as the
		// same game.
		System.arraycopy("ABCD".getBytes(), 0, data, 0xAC, 4);
		try (FileOutputStream os = new FileOutputStream(rom)) { os.write(data); }
	}

	@After
	public void tearDown() {
		lobby.stop();
	}

	// As MainActivity's net-play menu item starts it (request 2), then waits for the lobby list.
	private NetPlay start() {
		return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), RuntimeEnvironment.getApplication(), NetPlay.class), null);
	}

	// As another app starts it for result: caller set before onCreate reads it.
	private NetPlay start(Intent i, ComponentName caller) {
		ActivityController<NetPlay> c = Robolectric.buildActivity(NetPlay.class, i);
		shadowOf(c.get()).setCallingActivity(caller);
		NetPlay np = c.setup().get();
		// Without a local address, neither the host row's detail nor the hosting test's expected
		// row can be built.
		assertNotNull("needs a non-loopback IPv4 address", np.localIp);
		// Polls up to 500 times at 10 ms, about five seconds, while the latest dialog (the wait
		// shown during the fetch) is up. The main looper is idled each round so that results
		// posted from the fetch are handled.
		for (int n = 0; n < 500 && ShadowDialog.getLatestDialog().isShowing(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return np;
	}

	private static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	private static String row(NetPlay np, int pos) {
		ListView lv = np.getListView();
		// Inflates the row straight from the adapter, so no laid-out list is needed. The
		// title|detail string is what every row assertion compares.
		android.view.View v = np.getListAdapter().getView(pos, null, lv);
		return ((TextView) v.findViewById(R.id.entryTitle)).getText() + "|" + ((TextView) v.findViewById(R.id.entryDetail)).getText();
	}

	private static void click(NetPlay np, int pos) {
		// Passes a null view with an id equal to the position, then idles so that whatever the
		// click posted runs, such as the finish or the dialog.
		np.getListView().performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Types into the dialog the row click opened and presses Ok.
	private static AlertDialog answer(String text) {
		// The latest alert dialog is taken to be the one the click opened, and its custom view
		// must be the EditText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void listsLobbyHostsOfTheSameGameAndReturnsTheChosenOne() throws Exception {
		// Registers two hosts through plain GET queries, and only the one carrying the ROM's id
		// should appear.
		new URL(lobby.getUrl() + "?name=Alice&id=GBA-ABCD&server=yes&ip=10.0.0.7").openStream().close();
		new URL(lobby.getUrl() + "?name=Other&id=GBA-ZZZZ&server=yes&ip=10.0.0.8").openStream().close();
		NetPlay np = start();
		// Three rows: the fixed host and join-by-address rows, then Alice. Other is filtered out.
		assertEquals(3, np.getListAdapter().getCount());
		// The host detail template has its XXX replaced with the device's own address.
		assertEquals(np.getString(R.string.netplay_host_title) + "|" + np.getString(R.string.netplay_host_detail).replaceAll("XXX", np.localIp), row(np, 0));
		assertEquals(np.getString(R.string.netplay_join_title) + "|" + np.getString(R.string.netplay_join_detail), row(np, 1));
		assertEquals("Alice|10.0.0.7:6666", row(np, 2));
		click(np, 2);
		assertTrue(np.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(np).getResultCode());
		// The address comes back as the result intent's action and the port as its Port extra.
		assertEquals("10.0.0.7", shadowOf(np).getResultIntent().getAction());
		assertEquals(6666, shadowOf(np).getResultIntent().getIntExtra("Port", 0));
	}

	@Test
	public void startedWithoutActionListsEachHostOfAOneLineReplyAndAnUnknownFileFinishes() throws Exception {
		File reply = tmp.newFile("hosts.txt");
		// Both records sit on one line, so they are split by their tags, not by lines.
		Files.write(reply.toPath(), ("<name>Ann</name><ip>10.0.0.7</ip><port>6666</port><date>1</date>"
			+ "<name>Bo</name><ip>10.0.0.9</ip><port>7777</port><date>2</date>\n").getBytes());
		// Pointing the lobby preference at a file URI makes the activity read this reply.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("NetPlayServer", reply.toURI().toString()).commit();
		// No action and no ROM, started for result from another package. Both records, which carry
		// no game id, are listed.
		NetPlay np = start(new Intent(RuntimeEnvironment.getApplication(), NetPlay.class), new ComponentName("com.dalbenor.vgba", "com.dalbenor.vgba.MainActivity"));
		assertEquals(4, np.getListAdapter().getCount());
		assertEquals("Ann|10.0.0.7:6666", row(np, 2));
		assertEquals("Bo|10.0.0.9:7777", row(np, 3));
		// A view intent for a .txt file, never created, makes the activity finish during setup.
		Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "notes.txt")), RuntimeEnvironment.getApplication(), NetPlay.class);
		assertTrue(Robolectric.buildActivity(NetPlay.class, unknown).setup().get().isFinishing());
	}

	@Test
	public void hostingRegistersWithTheLobbyAndShowsInAnotherPlayersList() {
		NetPlay host = start();
		// Row 0 is the host row, and it asks for a player name first.
		click(host, 0);
		assertEquals(host.getString(R.string.netplay_name_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer("Bob");
		// Registration follows Ok, so this waits up to about five seconds for the finish rather
		// than asserting at once.
		for (int n = 0; n < 500 && !host.isFinishing(); n++) sleep(10);
		assertTrue(host.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		// Hosting returns an empty action, whereas joining returns an address.
		assertEquals("", shadowOf(host).getResultIntent().getAction());
		assertEquals("Bob", PreferenceManager.getDefaultSharedPreferences(host).getString("NetPlayName", null));

		// A second instance reads the same stub lobby, showing that the host registered with its
		// own address and port 6666.
		NetPlay guest = start();
		assertEquals(3, guest.getListAdapter().getCount());
		assertEquals("Bob|" + host.localIp + ":6666", row(guest, 2));
	}

	@Test
	public void joinByIpReturnsAndRemembersTheAddress() {
		NetPlay np = start();
		click(np, 1);
		assertEquals(np.getString(R.string.netplay_ip_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Surrounding spaces are trimmed before the address is returned.
		answer(" 10.1.2.3 ");
		assertTrue(np.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(np).getResultCode());
		assertEquals("10.1.2.3", shadowOf(np).getResultIntent().getAction());

		// The address was saved, so a new instance's join dialog opens prefilled with it.
		NetPlay again = start();
		click(again, 1);
		assertEquals("10.1.2.3", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}

	@Test
	public void emptyNameOrAddressStaysOnTheListAndRegistersNothing() throws Exception {
		NetPlay np = start();
		click(np, 1);
		// A blank address is rejected, yet its trimmed value is still saved, leaving NetPlayIP
		// empty as asserted below.
		answer("  ");
		click(np, 0);
		answer("");
		// Gives any registration started in the background time to reach the lobby before it is
		// checked.
		sleep(200);
		assertFalse(np.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(np).getResultCode());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(np).getString("NetPlayIP", null));
		// A fresh instance lists only the two fixed rows, so the lobby holds no host.
		assertEquals(2, start().getListAdapter().getCount());
	}

	@Test
	public void bluetoothDevicesFoundAreListedAsPeers() {
		// Granted before start, since Bluetooth scanning and device names need these permissions
		// on recent Android versions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		NetPlay np = start();
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(dev).setName("Pad");
		// A found-device broadcast adds the device as a peer row after the two fixed ones, titled
		// with a Bluetooth prefix and showing its hardware address.
		np.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, np.getListAdapter().getCount());
		assertEquals("Bluetooth Pad|00:11:22:33:44:55", row(np, 2));
		click(np, 2);
		// Choosing a Bluetooth peer returns its hardware address as the action in place of an IP.
		assertEquals("00:11:22:33:44:55", shadowOf(np).getResultIntent().getAction());
	}
}
