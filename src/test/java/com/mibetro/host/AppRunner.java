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
import org.robolectric.annotation.ConscryptMode;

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
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppRunner {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRunner.class);
        result.getFailures().forEach(f -> System.out.println("run failed: " + f.getTrace()));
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
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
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
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type": {
                String[] idText = rest.split("\\s+", 2);
                host.type(idText[0], idText.length > 1 ? idText[1] : "");
                break;
            }
            case "tap": host.tap(rest); break;
            case "menu": host.menu(rest); break;
            case "back": host.back(); break;
            case "location": {
                String[] ll = rest.split("\\s+");
                host.location(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
                break;
            }
            case "wait": host.waitFor(Duration.ofSeconds(Long.parseLong(rest.trim()))); break;
            case "push": {
                Bundle data = new Bundle();
                for (String pair : rest.split("\\s+")) {
                    if (pair.contains("=")) data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                host.push(data);
                break;
            }
            case "camera": { // the camera app writes the picture to the output the app gave it
                Intent request = host.external.get(0).intent;
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream os = host.app().getContentResolver().openOutputStream(output)) {
                    Files.copy(new File(rest).toPath(), os);
                }
                host.answerExternal(android.app.Activity.RESULT_OK, new Intent());
                break;
            }
            case "pick": // the document picker hands back the chosen file
                host.answerExternal(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                break;
            case "cancel": host.answerExternal(android.app.Activity.RESULT_CANCELED, null); break;
            case "allow": host.permissions(true); break;
            case "deny": host.permissions(false); break;
            case "sign": host.stroke(rest); break;
            case "screen": break;
            default: throw new IllegalArgumentException("unknown step '" + words[0] + "' (type, tap, menu, back, location, wait, push, camera, pick, cancel, sign, allow, deny, screen)");
        }
    }
}
