/*
 * Drives ControllerActivity under Robolectric with one gamepad registered at Play.PAD_ID and a
 * keymap file written for it before launch. It then checks what the activity sent to Unity, read
 * back from the log lines UnityPlayer writes under its tag. Setup waits for the completed
 * controller-map load, so each test starts with the keymap in place. Play.padKey and
 * Play.padMotion build the pad events. The tests cover key and stick mapping, window flags across
 * pause, pad removal and destroy, cursor and guide views, and calls whose effects show up in the
 * TV SDK classes' public fields.
 */
package com.tordedex.superWings.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.lib.Keymaps;
import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.utils.KeymapRequest;
import com.tordedex.tv.sdk.TVSDKGlobe;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    private ActivityController<ControllerActivity> controller;
    private ControllerActivity activity;
    /**
     * Last value of each stick axis, left X and Y then right X and Y. Keeping them means a move of
     * one stick resends the other stick's last position.
     */
    private final float[] sticks = new float[4];

    @Before
    public void startWithPadAndKeymap() throws Exception {
        // Set before the activity is built, so any keymap request made during startup uses it.
        KeymapRequest.keymapUrl = "http://127.0.0.1:1/";
        InputDevice pad = new InputDevice.Builder().setId(Play.PAD_ID).setName("Test Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(pad);
        // The entry names "Test Pad", the same name given to the device above, so it applies to
        // this pad. The file is written before setup so the activity finds it at launch.
        String keymap = Keymaps.keymap(1000L, Keymaps.entry("Test Pad", 4, KeyEvent.KEYCODE_BUTTON_A, 99));
        Files.write(Paths.get(ControllerFiles.getKeymapDir(RuntimeEnvironment.getApplication()) + ControllerFiles.KEYMAP_FILE_NAME),
                keymap.getBytes(StandardCharsets.UTF_8));
        controller = Robolectric.buildActivity(ControllerActivity.class).setup();
        activity = controller.get();
        // Waits for GlobalLog to record the finished load, so no test dispatches input before the
        // keymap is loaded.
        Keymaps.await(() -> ShadowLog.getLogsForTag(GlobalLog.TAG).stream()
                .anyMatch(item -> item.msg.startsWith("LOAD CONTROLLER MAP COMPLETE")));
    }

    @After
    public void destroy() {
        // Some tests destroy the activity themselves. This check avoids destroying it a second
        // time.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    /**
     * Every message sent to Unity so far, in order, taken from the log entries under
     * UnityPlayer.TAG.
     */
    private List<String> unity() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            sent.add(item.msg);
        }
        return sent;
    }

    /**
     * Both the down and the up event must be reported as handled.
     */
    private void press(String key) throws Exception {
        assertTrue(activity.dispatchKeyEvent(Play.padKey(KeyEvent.ACTION_DOWN, key)));
        assertTrue(activity.dispatchKeyEvent(Play.padKey(KeyEvent.ACTION_UP, key)));
    }

    /**
     * first is 0 for the left stick and 2 for the right. The other stick keeps its last values in
     * sticks.
     */
    private void stick(int first, float x, float y) {
        sticks[first] = x;
        sticks[first + 1] = y;
        assertTrue(activity.dispatchGenericMotionEvent(Play.padMotion(sticks)));
    }

    @Test
    public void startRegistersTheServiceAndInitsPay() {
        assertTrue(activity.isControllerServiceEnable());
        assertEquals(activity.mControllerService, activity.getControllerService());
        assertEquals("YOUR_CP_ID-YOUR_GAME_ID", ControllerActivity.platformId);
    }

    @Test
    public void padKeysAreMappedByTheKeymapAndBackIsCancel() throws Exception {
        // Expected: A maps to confirm and DPAD_LEFT to left, each giving a press message and an
        // _up message. The pad BACK gives a single cancel for its down and up. A keyboard BACK,
        // which handleExternalInput refuses, still gives one cancel when dispatched to the
        // activity.
        press("BUTTON_A");
        press("DPAD_LEFT");
        press("BACK");
        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        assertFalse(activity.getControllerService().handleExternalInput(back));
        activity.dispatchKeyEvent(back);
        assertEquals(Arrays.asList("Controller.KeyCode_confirm(KeyCode_confirm)", "Controller.KeyCode_confirm_up(KeyCode_confirm_up)",
                "Controller.KeyCode_left(KeyCode_left)", "Controller.KeyCode_left_up(KeyCode_left_up)",
                "Controller.KeyCode_cancel(KeyCode_cancel)", "Controller.KeyCode_cancel(KeyCode_cancel)"), unity());
    }

    @Test
    public void leftStickPressesAndReleasesTheDpad() {
        // Cleared first, so the final assertion shows that stick input set control mode back to
        // true.
        TVSDKGlobe.setControlMode(false);
        stick(0, -0.9f, 0.1f);
        stick(0, 0f, 0f);
        stick(0, -0.9f, 0f);
        stick(0, 0.9f, 0f);
        stick(0, 0.9f, -0.9f);
        stick(0, 0f, -0.9f);
        // Trace: x -0.9 presses left, and centring releases it. Left again, then x 0.9 presses
        // right and releases left. Adding y -0.9 presses up, and x 0 then releases right while up
        // stays held. The y of 0.1 in the first move gives no up or down.
        assertEquals(Arrays.asList("Controller.KeyCode_left(KeyCode_left)", "Controller.KeyCode_left_up(KeyCode_left_up)",
                "Controller.KeyCode_left(KeyCode_left)", "Controller.KeyCode_right(KeyCode_right)", "Controller.KeyCode_left_up(KeyCode_left_up)",
                "Controller.KeyCode_up(KeyCode_up)", "Controller.KeyCode_right_up(KeyCode_right_up)"), unity());
        assertTrue(TVSDKGlobe.controlMode);
    }

    @Test
    public void screenStaysOnWhileResumedWithAPad() throws Exception {
        assertTrue(activity.hasDeviceConnected());
        // While resumed with a pad connected, both keep-screen-on and full screen are expected.
        // After pause only the keep-screen-on flag is checked.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void padLeavingAndDestroyEndTheControllerState() throws Exception {
        controller.pause();
        // The pad is removed while paused, so it is the resume that must notice the pad is gone.
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(Play.PAD_ID);
        controller.resume();
        assertFalse(activity.hasDeviceConnected());
        controller.destroy();
        assertFalse(activity.isControllerServiceEnable());
        // After destroy, asking about devices is expected to throw rather than return false.
        assertThrows(ControllerServiceException.class, activity::hasDeviceConnected);
    }

    @Test
    public void cursorShowsMovesWithTheRightStickAndChanges() {
        activity.startCursorMode(R.drawable.app_icon);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cursor is expected to be the last child added to the content view.
        ImageView cursor = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.app_icon, shadowOf(cursor.getDrawable()).getCreatedFromResId());
        // Right stick at x 1, y -0.5 should move the cursor right and up, seen as a positive X and
        // a negative Y translation.
        stick(2, 1f, -0.5f);
        assertTrue(cursor.getTranslationX() > 0 && cursor.getTranslationY() < 0);
        // Changing the arrow resource while the cursor shows is expected to swap the drawable on
        // that same view.
        activity.setArrowResId(R.drawable.ic_launcher);
        assertEquals(R.drawable.ic_launcher, shadowOf(cursor.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void guideShowsAndAKeyClosesIt() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        activity.showGameGuide(false);
        assertEquals(1, content.getChildCount());
        // The guide is the only content child. Its first child holds the text lines, the last of
        // which is the close hint.
        ViewGroup lines = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("press any key to close", ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString());
        // The A press that closes the guide is expected to be consumed: the content empties and
        // nothing reaches Unity.
        press("BUTTON_A");
        assertEquals(0, content.getChildCount());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void loginAndNewIntentGoToTheTvSdk() {
        // Effects are read back from the loginAsked and lastIntent fields that the TV SDK classes
        // set.
        activity.login();
        assertTrue(ControllerActivity.tvsdk.loginAsked);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        controller.newIntent(intent);
        assertEquals(Intent.ACTION_VIEW, TVSDKGlobe.lastIntent.getAction());
    }

    @Test
    public void getParamAndReadPropertiesSendWhatWasKept() {
        // Expected: the boss id built from the client's init result, returnAccount with an empty
        // message, max value 0, and the TV SDK url.
        ControllerActivity.getParam();
        ControllerActivity.readProperties();
        assertEquals(Arrays.asList("SdkManager.returnBossId(YOUR_CP_ID-YOUR_GAME_ID)", "SdkManager.returnAccount()",
                "SdkManager.returnMaxValue(0)", "SdkManager.returnTvsdkUrl(http://127.0.0.1:8081/tvsdk/)"), unity());
    }

    @Test
    public void payIsRefusedUnpaidAndPaidOrdersAreReported() throws Exception {
        // The client is not paying yet, so the only result is the unpaid message. It is awaited
        // rather than checked at once.
        ControllerActivity.pay("gem10");
        Keymaps.await(() -> unity().size() == 1);
        assertEquals("SdkManager.PayResult(unpaid: the TV SDK stand-in takes no payment)", unity().get(0));
        // Once paying, pay for gem20 reports success and the client keeps its order code.
        // checkUnfinishedOrders then reports gem20 as the product.
        ControllerActivity.tvsdk.setPaying(true);
        ControllerActivity.pay("gem20");
        Keymaps.await(() -> unity().size() == 2);
        ControllerActivity.checkUnfinishedOrders();
        assertEquals(Arrays.asList("SdkManager.PayResult(success)", "SdkManager.returnProduct(gem20)"), unity().subList(1, 3));
    }
}
