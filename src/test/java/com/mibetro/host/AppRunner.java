/*
 * Runs the app under Robolectric and plays one session typed on standard input, one step per line.
 * main starts the test class through JUnitCore so Robolectric can set up the app, then stops the
 * shared stub server and exits with the result. run launches the host, prints the server port and
 * the first screen, and sends each line to step. step picks an AppHost call by the line's first
 * word and parses the rest of the line for it. The screen is printed after every step.
 */
package com.mibetro.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start command: runs the app under Robolectric against stubs/server and plays the person at
 * the phone, one step a line from standard input, printing the screen after each. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * The session runs as a JUnit test so that RobolectricTestRunner prepares the Android
     * environment; the exit code is 0 only when that run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRunner.class);
        result.getFailures().forEach(f -> System.out.println("run failed: " + f.getTrace()));
        // The server is static and lives outside the test, so it is stopped here; the null check
        // lets main exit even when the server field was never set.
        if (AppHost.server != null) AppHost.server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        System.out.println("stubs/server on https://127.0.0.1:" + AppHost.server.getPort());
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input, or once the host reports no current activity after a
        // step.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without echoing or printing a
            // screen.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A failing step is printed as an error and the session goes on with the next line.
            try {
                step(host, line);
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.print(host.screen());
            if (host.current() == null) break;
        }
    }

    private static void step(AppHost host, String line) throws Exception {
        // The limit of 2 keeps spaces inside the rest: "tap Acme Corporation" gives the word "tap"
        // and the rest "Acme Corporation".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type": { // type <id> <text>, or type "<label>" <text>
                // A quoted label may hold spaces: type "Street address" 9 Lab Ln gives the label
                // "Street address" and the text "9 Lab Ln". Without a closing quote the rest is
                // split at the first whitespace.
                String[] idText = rest.startsWith("\"") && rest.indexOf('"', 1) > 0
                        ? new String[] {rest.substring(1, rest.indexOf('"', 1)), rest.substring(rest.indexOf('"', 1) + 1).trim()}
                        : rest.split("\\s+", 2);
                host.type(idText[0], idText.length > 1 ? idText[1] : "");
                break;
            }
            case "tap": { // tap <id or text> [position]: "tap <id> 2" taps the second view with that id
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)\\s+(\\d+)").matcher(rest);
                // A trailing number is read as a position only when the whole rest finds no view,
                // so "tap item 2" taps the second "item" unless a view matches "item 2" itself.
                if (m.matches() && host.find(rest) == null) host.tap(m.group(1), Integer.parseInt(m.group(2))); else host.tap(rest);
                break;
            }
            case "menu": host.menu(rest); break;
            case "back": host.back(); break;
            case "location": {
                String[] ll = rest.split("\\s+");
                // Both numbers are required; a missing one throws, and run prints the error.
                host.location(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
                break;
            }
            case "scroll": host.scrollToEnd(rest.trim()); break; // scrolls a list to its end, e.g. "scroll base_list"
            // The wait is given in whole seconds.
            case "wait": host.waitFor(Duration.ofSeconds(Long.parseLong(rest.trim()))); break;
            case "push": {
                Bundle data = new Bundle();
                for (String pair : rest.split("\\s+")) {
                    // Each value is the text after the first '=', so "a=b=c" stores "b=c" under
                    // "a". Pairs without '=' are dropped, and every value is stored as a string.
                    if (pair.contains("=")) data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                host.push(data);
                break;
            }
            case "camera": { // the camera app writes the picture to the output the app gave it
                // Uses the most recent external request the app made and writes the file named by
                // the rest to that request's EXTRA_OUTPUT Uri. The stream is closed before the
                // result is sent.
                Intent request = host.external.get(host.external.size() - 1).intent;
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream os = host.app().getContentResolver().openOutputStream(output)) {
                    Files.copy(new File(rest).toPath(), os);
                }
                host.answerExternal(android.app.Activity.RESULT_OK, new Intent());
                break;
            }
            case "pick": // the document picker hands back the chosen file
                // The path is made absolute, so a relative path resolves against the working
                // directory.
                host.answerExternal(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                break;
            case "cancel": host.answerExternal(android.app.Activity.RESULT_CANCELED, null); break;
            case "contact": { // the contacts app hands back the chosen person: contact <name> <e-mail>
                int space = rest.lastIndexOf(' ');
                host.answerExternal(android.app.Activity.RESULT_OK, new Intent().setData(host.addContact(rest.substring(0, Math.max(space, 0)), rest.substring(space + 1))));
                break;
            }
            case "sign": host.stroke(rest); break;
            case "allow": host.permissions(true); break;
            case "deny": host.permissions(false); break;
            case "date": { // turns the open date picker: date YYYY-MM-DD
                String[] ymd = rest.trim().split("-");
                host.date(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
                break;
            }
            case "time": { // turns the open time picker: time HH:MM
                String[] hm = rest.trim().split(":");
                host.time(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                break;
            }
            case "restart": host.restart(); break;
            case "home": host.home(); break;
            case "notification": host.tapNotification(); break;
            case "offline": host.network(false); break;
            case "online": host.network(true); break;
            // This step does nothing, because the screen is printed after every step anyway.
            case "screen": break;
            // An unknown word throws; run prints the message, which lists the valid words.
            default: throw new IllegalArgumentException("unknown step '" + words[0] + "' (type, tap, menu, back, scroll, location, wait, push, home, notification, offline, online, camera, pick, contact, cancel, sign, allow, deny, date, time, restart, screen)");
        }
    }
}
