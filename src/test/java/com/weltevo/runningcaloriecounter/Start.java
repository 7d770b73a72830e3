/*
 * Echoes each script line before playing it, then reports only what changed: a new last page URL,
 * every activity started and a dialog not already showing. The loop ends at the first event that
 * finishes the activity.
 */
package com.weltevo.runningcaloriecounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * The app's start, with Robolectric playing the phone: launches MainActivity, then plays the host
 * events of the script named by -Dscript, one a line, and prints what the app did after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        String page = last(phone);
        // A dialog already showing at launch counts as reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // A limit of three keeps everything after the first argument together. So "fix 52.37
            // 4.89 2.8 8" gives the latitude as word[1] and "4.89 2.8 8" as word[2], which is
            // split again below. A line that lacks an argument its event reads throws and ends the
            // run.
            String[] word = line.trim().split("\\s+", 3);
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (word[0]) {
                case "call": phone.call(word[1], Integer.parseInt(word[2])); break;
                case "call2": phone.call2(word[1], Integer.parseInt(word[2])); break;
                // A call3 line with no text sends an empty string.
                case "call3": phone.call3(word[1], word.length > 2 ? word[2] : ""); break;
                case "fix": {
                    String[] v = word[2].split("\\s+");
                    phone.fix(Double.parseDouble(word[1]), Double.parseDouble(v[0]),
                            Float.parseFloat(v[1]), Float.parseFloat(v[2]));
                    break;
                }
                case "wait": phone.waitSeconds(Long.parseLong(word[1])); break;
                case "back": phone.back(); break;
                case "pause": phone.pause(); break;
                case "resume": phone.resume(); break;
                case "screenoff": phone.screenOff(); break;
                case "grant": phone.answerPermission(true); break;
                case "deny": phone.answerPermission(false); break;
                case "gps": phone.gps(word[1].equals("on")); break;
                case "press": phone.press(word[1].equals("settings")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE); break;
                case "unlock": phone.unlock(); break;
                // After an unknown event the state is still reported as usual.
                default: System.out.println("unknown event: " + word[0]);
            }
            String now = last(phone);
            if (!Objects.equals(now, page)) {
                System.out.println("page: " + now);
                page = now;
            }
            // getNextStartedActivity removes the intent it returns, so this loop drains every
            // start since the previous event.
            for (Intent intent = phone.opened(); intent != null; intent = phone.opened()) {
                System.out.println("opened: " + intent);
            }
            AlertDialog showing = ShadowAlertDialog.getLatestAlertDialog();
            if (showing != null && showing.isShowing() && showing != dialog) {
                System.out.println("dialog: " + shadowOf(showing).getMessage());
            }
            // Forgetting a dialog once it is hidden lets the same dialog be reported again when it
            // shows again.
            dialog = showing != null && showing.isShowing() ? showing : null;
            if (phone.activity.isFinishing()) {
                System.out.println("finished");
                break;
            }
        }
    }

    private static String last(Phone phone) {
        // Only the last URL is compared, so two identical page calls in a row print once.
        return shadowOf(phone.activity.webView).getLastLoadedUrl();
    }
}
