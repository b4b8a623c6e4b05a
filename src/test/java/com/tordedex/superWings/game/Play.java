/*
 * Runs a script of lines against ControllerActivity under Robolectric and prints, after each line,
 * the Unity messages that line caused. The file named by the play system property is read whole.
 * An optional first line "pad NAME" names the gamepad registered at PAD_ID before launch. Each
 * later line is split on whitespace and handled by run. Then the main looper is idled and report
 * prints only log entries not printed before, which ties each message to the line that caused it.
 * ControllerActivityTest also uses padKey and padMotion.
 */
package com.tordedex.superWings.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part, Android with one gamepad plugged in, launches ControllerActivity
 * and does each line of a script, printing the Unity messages that each line caused.
 * Run it with: mvn -q test -Dtest=Play -Dplay=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    /**
     * Device id given to the pad and to every key and motion event built here.
     * ControllerActivityTest removes the pad by this id.
     */
    static final int PAD_ID = 7;

    private ActivityController<ControllerActivity> controller;
    /**
     * Count of Unity log entries already printed. report resumes from here, so each message is
     * printed once.
     */
    private int printed;
    /**
     * Last value of each axis, left X and Y then right X and Y. They are kept across lines, so a
     * line for one stick resends the other stick's position.
     */
    private final float[] sticks = new float[4];

    @Test
    public void play() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("play")));
        String padName = "Play Gamepad";
        if (!lines.isEmpty() && lines.get(0).startsWith("pad ")) {
            // remove(0) drops the pad line so the loop below does not run it as a command. For
            // example, "pad My Pad" gives the name "My Pad".
            padName = lines.remove(0).substring(4).trim();
        }
        InputDevice pad = new InputDevice.Builder().setId(PAD_ID).setName(padName)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(pad);
        System.out.println("> launch with pad \"" + padName + "\"");
        controller = Robolectric.buildActivity(ControllerActivity.class).setup();
        // Idles the main looper, then prints what launch alone sent to Unity.
        settle();
        report();
        for (String line : lines) {
            // The # check runs on the untrimmed line, so a # after leading spaces does not make a
            // comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing line, such as one with a missing word or an unknown key name, prints its
            // exception and the script goes on. The looper is still idled and messages are still
            // reported.
            try {
                run(line.trim().split("\\s+"));
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            settle();
            report();
        }
    }

    private void run(String[] words) throws Exception {
        ControllerActivity activity = controller.get();
        switch (words[0]) {
            case "down":
                // words[1] is a KeyEvent code name without the KEYCODE_ prefix, as in "down
                // BUTTON_A".
                activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, words[1]));
                break;
            case "up":
                activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, words[1]));
                break;
            case "press":
                activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, words[1]));
                activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, words[1]));
                break;
            case "back":
                // Back is sent from a keyboard source rather than the pad, down then up.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, 0, 0,
                            KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
                }
                break;
            case "stick":
            case "rstick":
                // For example, "rstick 1 -0.5" sets sticks[2] to 1 and sticks[3] to -0.5, then
                // sends all four axes.
                int first = words[0].equals("stick") ? 0 : 2;
                sticks[first] = Float.parseFloat(words[1]);
                sticks[first + 1] = Float.parseFloat(words[2]);
                activity.dispatchGenericMotionEvent(padMotion(sticks));
                break;
            case "call":
                // For example, "call setArrowResId 5" finds a public one-parameter method of that
                // name and passes 5 converted to the parameter's type.
                call(activity, words[1], Arrays.copyOfRange(words, 2, words.length));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                controller.stop();
                break;
            case "start":
                controller.start();
                break;
            case "destroy":
                controller.destroy();
                break;
            case "intent":
                controller.newIntent(new Intent(Intent.ACTION_VIEW));
                break;
            case "wait":
                // Waits in real time but idles the main looper every 10 ms so posted work runs
                // during the wait. "wait 500" idles about 50 times.
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    settle();
                }
                break;
            case "screen":
                screen(activity);
                break;
            default:
                System.out.println("  error: unknown line");
        }
    }

    static KeyEvent padKey(int action, String key) throws ReflectiveOperationException {
        // Reads the KeyEvent constant by name, so "DPAD_LEFT" reads KEYCODE_DPAD_LEFT. An unknown
        // name throws NoSuchFieldException, which play prints as an error.
        int code = KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
        // Carries PAD_ID as the device id and the gamepad source, so the event matches the
        // registered pad.
        return new KeyEvent(0, 0, action, code, 0, 0, PAD_ID, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** A move of the pad's sticks: left AXIS_X, AXIS_Y and right AXIS_Z, AXIS_RZ. */
    static MotionEvent padMotion(float[] sticks) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Only these four axes are set. Every other axis stays 0 in a new PointerCoords.
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ};
        for (int i = 0; i < axes.length; i++) {
            coords.setAxisValue(axes[i], sticks[i]);
        }
        // A single-pointer ACTION_MOVE with times 0, precision 1 on both axes, PAD_ID and the
        // joystick source.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, PAD_ID, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static void call(ControllerActivity activity, String name, String[] args) throws Exception {
        // Takes the first public method, inherited ones included, whose name and argument count
        // match. Overloads with the same count are not told apart, and getMethods returns methods
        // in no fixed order.
        for (Method method : ControllerActivity.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Only int, boolean and float are converted, and every other type gets the raw
                // string. Integer.decode also takes 0x and # forms. parseBoolean gives false for
                // any word but true. A mismatched type makes invoke throw, which reaches play's
                // catch.
                values[i] = types[i] == int.class ? Integer.decode(args[i])
                        : types[i] == boolean.class ? Boolean.parseBoolean(args[i])
                        : types[i] == float.class ? Float.parseFloat(args[i]) : args[i];
            }
            try {
                // Static methods are invoked with no receiver. A void method prints nothing, and
                // any other prints its result.
                Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned: " + result);
                }
            } catch (InvocationTargetException e) {
                System.out.println("  threw: " + e.getCause());
            }
            return;
        }
        // Reached only when no public method matched both the name and the count.
        System.out.println("  error: no public method " + name + " with " + args.length + " arguments");
    }

    private static void screen(ControllerActivity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        System.out.println("  keeps screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", full screen: " + ((ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Lists each direct child of the content view with its position.
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            System.out.println("  shown: " + view.getClass().getSimpleName() + " [" + describe(activity, view)
                    + "] at " + view.getX() + "," + view.getY());
        }
    }

    /**
     * Text views give their text, and image views the name of the resource their drawable came
     * from. Groups join their children's descriptions with " / ", recursing into nested groups.
     * Any other view gives an empty string.
     */
    private static String describe(ControllerActivity activity, View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ImageView) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return "image " + activity.getResources().getResourceName(id);
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(i > 0 ? " / " : "").append(describe(activity, ((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void settle() {
        // Runs every task due on the main looper so posted work takes effect before report reads
        // the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report() {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Prints entries from printed onward and leaves printed equal to the list size.
        for (; printed < sent.size(); printed++) {
            System.out.println("  Unity: " + sent.get(printed).msg);
        }
    }
}
