/*
 * Tests the keymap manager against a local HTTP server that serves a chosen keymap, on
 * Robolectric's main looper. Each test writes or serves a file, calls loadKeymap, then waits
 * through Keymaps.await, which also runs posted work. The cases are a newer server keymap, a
 * server time no newer than the file's, a download after a recent check, and files too small or
 * broken to load.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.Keymaps;
import com.brisato.lib.controller.ControllerFiles;
import com.brisato.server.KeymapServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeymapManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File keymapFile = new File(ControllerFiles.getKeymapDir(context) + ControllerFiles.KEYMAP_FILE_NAME);
    private KeymapServer server;
    private KeymapManager manager;
    private boolean loaded;

    @Before
    public void makeManager() {
        manager = KeymapManager.newInstance(context, new Handler(Looper.getMainLooper()));
        manager.setLoadListener(() -> loaded = true);
    }

    @After
    public void stop() {
        manager.exit();
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String keymap) throws Exception {
        Path served = Files.createTempFile("served", ".json");
        Files.write(served, keymap.getBytes(StandardCharsets.UTF_8));
        // The server's port is read back, and keymapUrl ends with a slash because KeymapRequest
        // appends time and keymap to it.
        server = new KeymapServer(0, served);
        KeymapRequest.keymapUrl = "http://127.0.0.1:" + server.getPort() + "/";
    }

    private long checkTime() {
        // The last check time is read from this store, and PrefsStore gives 0 when it was never
        // set.
        return new PrefsStore(context, "brisato_sdk").getLong("check_keymap_time");
    }

    @Test
    public void newerServerKeymapIsDownloadedAndLoaded() throws Exception {
        serve(Keymaps.keymap(System.currentTimeMillis(), Keymaps.entry("Pad A", 4, 96, 99),
                Keymaps.entry("Remote B", 2, 96, 99)));
        manager.loadKeymap(false);
        Keymaps.await(() -> loaded);
        // The served keymap is over 20,000 bytes, so this shows that the whole download reached
        // the keymap file.
        assertTrue(keymapFile.length() > 20000);
        // The padded name is expected to find Pad A, which maps 96 to 99 and passes 97 through,
        // while Remote B, of type 2, is expected not to be found.
        assertEquals(99, manager.findDeviceByName(" Pad A ").mapKeyCode(96));
        assertEquals(97, manager.findDeviceByName("Pad A").mapKeyCode(97));
        assertNull(manager.findDeviceByName("Remote B"));
    }

    @Test
    public void serverTimeNotNewerDownloadsNothing() throws Exception {
        Files.write(keymapFile.toPath(), Keymaps.keymap(5000L, Keymaps.entry("Old Pad", 4, 96, 99)).getBytes(StandardCharsets.UTF_8));
        serve(Keymaps.keymap(5000L, Keymaps.entry("New Pad", 4, 96, 99)));
        manager.loadKeymap(false);
        // A check time above 0 shows that the server answered; the sleep and idle give a late
        // download time to show up before the asserts.
        Keymaps.await(() -> loaded && checkTime() > 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manager.findDeviceByName("Old Pad"));
        assertNull(manager.findDeviceByName("New Pad"));
        assertFalse(new String(Files.readAllBytes(keymapFile.toPath()), StandardCharsets.UTF_8).contains("New Pad"));
    }

    @Test
    public void aServerTimeAnsweredAfterACheckWithinThreeMinutesStillDownloads() throws Exception {
        Files.write(keymapFile.toPath(), Keymaps.keymap(5000L, Keymaps.entry("Old Pad", 4, 96, 99)).getBytes(StandardCharsets.UTF_8));
        serve(Keymaps.keymap(9000L, Keymaps.entry("New Pad", 4, 96, 99)));
        new PrefsStore(context, "brisato_sdk").putLong("check_keymap_time", System.currentTimeMillis());
        manager.loadKeymap(false);
        Keymaps.await(() -> loaded);
        // The time request runs here on the test thread, and its result goes straight to the
        // manager, as a late server answer would.
        NetworkTask time = new NetworkTask(11, KeymapRequest.keymapUrl + "time", "keymap_time");
        time.run();
        manager.onServerTimeReceived(11, time.getResponse(), time.state, time);
        Keymaps.await(() -> manager.findDeviceByName("New Pad") != null);
    }

    @Test
    public void smallOrBrokenFilesAreNotLoadedAndAnUnreachableServerIsRecorded() throws Exception {
        // Nothing listens on port 1, so every request fails.
        KeymapRequest.keymapUrl = "http://127.0.0.1:1/";
        Files.write(keymapFile.toPath(), "{\"time\": 1, \"version\": 1, \"devices\": []}".getBytes(StandardCharsets.UTF_8));
        manager.loadKeymap(false);
        // The small file is expected to be deleted rather than loaded, and the failed check still
        // recorded.
        Keymaps.await(() -> !keymapFile.exists() && checkTime() > 0);

        // Dropping the comma after the name makes the JSON invalid while keeping it over 20,000
        // bytes, so only parsing can reject it.
        String broken = Keymaps.keymap(1L, Keymaps.entry("Pad A", 4, 96, 99)).replace("Pad A\",", "Pad A\"");
        Files.write(keymapFile.toPath(), broken.getBytes(StandardCharsets.UTF_8));
        manager.loadKeymap(true);
        Keymaps.await(() -> loaded);
        assertNull(manager.findDeviceByName("Pad A"));
    }
}
