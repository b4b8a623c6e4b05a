package com.brisato.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Keymap files for the tests, made in code, and a wait for background work. */
public final class Keymaps {
    /** A keymap of over 20,000 bytes: the given entries, then filler entries. */
    public static String keymap(long time, String... entries) {
        StringBuilder json = new StringBuilder("{\"time\": " + time + ", \"version\": 3, \"devices\": [");
        for (String entry : entries) {
            // The ", " is safe because filler entries always follow.
            json.append(entry).append(", ");
        }
        // Each filler entry is at least 55 bytes plus its separator, so 400 give over 22,000
        // bytes.
        for (int i = 0; i < 400; i++) {
            json.append(i > 0 ? ", " : "").append(entry("Filler pad " + i, 4, 96, 99));
        }
        return json.append("]}").toString();
    }

    public static String entry(String name, int type, int androidKeyCode, int gameKeyCode) {
        return "{\"name\": \"" + name + "\", \"type\": " + type + ", \"keys\": {\"" + androidKeyCode + "\": " + gameKeyCode + "}}";
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms make the ten seconds. Idling the looper runs the work posted to it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
