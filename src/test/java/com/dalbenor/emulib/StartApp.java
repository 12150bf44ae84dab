/*
 * Launches the file chooser under Robolectric against a real folder and three local HTTP servers,
 * then prints its title and the text of each row. The settings are committed before the activity
 * is built, so setup already sees the folder and server URLs. After setup, and again after one
 * showing alert is accepted, settle() lets background work post its results. Only then are the
 * title and rows read.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.ExchangeServer;
import stubs.server.NetPlayServer;
import stubs.server.VersionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher (FileChooser) under Robolectric, on the folder given as -Dfolder=...,
 * with the native stand-in and the stand-in servers on 127.0.0.1, and prints what the screen shows.
 * Run by the README's start command; not part of the test suite (its name is not *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The folder defaults to the working directory, and canonicalising makes the stored Path
        // absolute with "." and ".." resolved.
        File folder = new File(System.getProperty("folder", ".")).getCanonicalFile();
        // The local app-folder files then sit in a .dropbox subdirectory of the listed folder; it
        // must be set before the app touches that folder.
        System.setProperty("dropbox.folder", new File(folder, ".dropbox").getPath());
        // Port 0 lets each server take a free port, and getUrl() gives the address actually bound.
        String versions = VersionServer.start(0).getUrl();
        // Hosts the lobby lists are reported with game port 6666.
        String lobby = NetPlayServer.start(0, 6666).getUrl();
        String exchange = ExchangeServer.start(0).getUrl();
        // commit() writes synchronously, so the values are stored before buildActivity.
        // StatesServer reuses the exchange URL because ExchangeServer answers both settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Path", folder.getPath()).putString("VersionServer", versions)
                .putString("NetPlayServer", lobby).putString("ExchangeServer", exchange)
                .putString("StatesServer", exchange).commit();

        FileChooser chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
        settle();
        // Only the latest dialog is checked, so at most one prompt is accepted, and only if it is
        // an AlertDialog still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + " -> Ok");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        System.out.println("[title] " + chooser.getTitle());
        ListAdapter list = chooser.getListAdapter();
        // The null check covers a screen that set no adapter, which prints no rows.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            View row = list.getView(i, null, chooser.getListView());
            System.out.println("[row] " + text(row, R.id.fileName) + "  " + text(row, R.id.fileLabel)
                    + "  " + text(row, R.id.fileInfo));
        }
    }

    /**
     * A row without the given view yields "", so every printed line keeps its three columns.
     */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Runs the main looper until the background listing has been posted back. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of 200 ms virtual looper time plus a 50 ms real sleep give about 6 s of
        // posted delays and 1.5 s of wall time; the sleep lets the background thread finish, and
        // rows posted after this are not printed.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }
}
