/*
 * Background thread that reads a version list from a server address kept in preferences. It finds
 * the first line of the form key: number for versionKey, stores that number under GVC, and then
 * posts the runnable whatever the outcome.
 */
package com.dalbenor.emulib;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VersionChecker extends Thread
{   
    final AppHelper appHelper;
    final String versionKey;
    final SharedPreferences prefs;
    final Handler handler;
    final Runnable runnable;
    
    VersionChecker(AppHelper helper, String versionKey, SharedPreferences prefs, Handler handler, Runnable runnable) {
        appHelper = helper;
        this.versionKey = versionKey;
        this.prefs = prefs;
        this.handler = handler;
        this.runnable = runnable;
    }

    public final void run()
    {
        BufferedReader reader = null;
        try {
            // The VersionServer preference overrides the built-in default address.
            URL primary = new URL(prefs.getString("VersionServer", "http://www.versions.example/versions.txt"));
            reader = new BufferedReader(new InputStreamReader(primary.openStream()));
            // versionKey becomes part of the pattern, so key abc matches the line "  abc: 42 " and
            // captures 42; surrounding whitespace is allowed.
            Pattern pattern = Pattern.compile("\\s*"+versionKey+":\\s*(\\d+)\\s*");

            String line;
            while ((line=reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    // A number too large for int makes parseInt throw, which ends the check
                    // without saving anything.
                    int version = Integer.parseInt(matcher.group(1));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("GVC", version);
                    // commit writes the value before returning, which here happens on this
                    // background thread.
                    editor.commit();
                    break;
                }
            }
        } catch (Exception ignore) {
        } finally {
            try { if (reader != null) reader.close(); } catch (Exception ignore) {}
        }

        // The post comes after the finally block, so the callback runs even when the network read
        // or the parsing fails.
        handler.post(runnable);
    }
}
