/*
 * Tracks an activity's game controllers and turns their input into listener calls. register makes
 * the keymap manager and starts the Bluetooth receiver. onResume fills the player list and follows
 * controllers joining or leaving until onPause. The activity passes its key and motion events to
 * the two handleExternalInput methods. These number the player from the list, apply the keymap
 * entry found by the device's name, simplify the sticks and move the cursor, while the guide
 * overlay swallows keys as long as it shows.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brisato.lib.utils.KeymapManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings an activity's game controllers to its listeners: keys mapped by the keymap, sticks made
 * simple, controllers joining and leaving, the Bluetooth state, the cursor and the game guide.
 */
public class ControllerService
{
  private final Activity mActivity;
  private final CursorService cursorService;
  private Handler mHandler;
  private OnKeyListener keyListener;
  private OnSimpleStickListener stickListener;
  private OnStateListener stateListener;
  private OnControllerSeviceListener serviceListener;
  private KeymapManager keymapManager;
  /**
   * True between register and unregister. unregister checks it, so a repeat or early call does
   * nothing.
   */
  private boolean serviceEnable = false;
  /**
   * Non-null only while the guide shows, and key handling checks it to swallow keys.
   */
  private View guideView;
  // The connected controllers in list order. A controller's player number is its index plus one.
  private final List<Integer> deviceIds = new ArrayList<Integer>();
  /**
   * Kept parallel to deviceIds: every add and remove touches both lists at the same index, so
   * devices.get(i) describes deviceIds.get(i).
   */
  private final List<ControllerDevice> devices = new ArrayList<ControllerDevice>();

  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (ControllerService.this.stateListener != null)
        ControllerService.this.stateListener.onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
    }
  };

  /**
   * Runs on mHandler, as onResume registers it; added devices go through addDevice's filters and
   * removed ones through removeDevice.
   */
  private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener()
  {
    @Override
    public void onInputDeviceAdded(int deviceId)
    {
      addDevice(deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
      removeDevice(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
    }
  };

  ControllerService(Context context)
  {
    this.mActivity = (Activity)context;
    this.cursorService = new CursorService(this.mActivity);
  }

  public void setKeyListener(OnKeyListener listener)
  {
    this.keyListener = listener;
  }

  public void setSimpleStickListener(OnSimpleStickListener listener)
  {
    this.stickListener = listener;
  }

  public void setStateListener(OnStateListener listener)
  {
    this.stateListener = listener;
  }

  public void setControllerServiceListener(OnControllerSeviceListener listener)
  {
    this.serviceListener = listener;
  }

  /**
   * The handler that the callbacks and the keymap manager post to. register needs it.
   */
  public void setHandler(Handler handler)
  {
    this.mHandler = handler;
  }

  public boolean isServiceEnable()
  {
    return this.serviceEnable;
  }

  public CursorService getCursorService()
  {
    return this.cursorService;
  }

  /**
   * Makes the keymap manager, listens for the Bluetooth state and posts onControllerServiceReady.
   */
  public void register() throws ControllerServiceException
  {
    if (this.mHandler == null)
      throw new ControllerServiceException("Set a handler before register");
    // Made before serviceEnable is set, so once serviceEnable is true unregister has a manager to
    // exit.
    this.keymapManager = KeymapManager.newInstance(this.mActivity, this.mHandler);
    this.mActivity.registerReceiver(this.bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    this.serviceEnable = true;
    // Posted rather than called, so the listener hears of readiness after register returns, on the
    // handler's thread.
    this.mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (ControllerService.this.serviceListener != null)
          ControllerService.this.serviceListener.onControllerServiceReady(true);
      }
    });
  }

  public void unregister()
  {
    if (!this.serviceEnable)
      return;
    this.serviceEnable = false;
    this.mActivity.unregisterReceiver(this.bluetoothReceiver);
    this.keymapManager.exit();
    // With the manager gone, findKeymapEntry answers null, so keys then reach the listener
    // unmapped and onStart loads nothing.
    this.keymapManager = null;
  }

  /**
   * Asks the keymap manager for the keymap. Its own rules decide whether the file is read or the
   * server asked.
   */
  public void onStart()
  {
    if (this.keymapManager != null)
      this.keymapManager.loadKeymap(false);
  }

  public void onStop()
  {
  }

  /**
   * Reads the connected controllers and follows them until onPause.
   */
  public void onResume()
  {
    // Iterates over a copy because removeDevice changes deviceIds; this drops controllers that
    // left while paused, and each is reported as disconnected.
    for (Integer deviceId : new ArrayList<Integer>(this.deviceIds))
    {
      if (InputDevice.getDevice(deviceId) == null)
        removeDevice(deviceId);
    }
    // addDevice skips ids already listed and anything that is not a controller, so offering every
    // current device only adds the new ones.
    for (int deviceId : InputDevice.getDeviceIds())
      addDevice(deviceId);
    inputManager().registerInputDeviceListener(this.deviceListener, this.mHandler);
  }

  public void onPause()
  {
    inputManager().unregisterInputDeviceListener(this.deviceListener);
  }

  public boolean hasDeviceConnected()
  {
    return !this.deviceIds.isEmpty();
  }

  /**
   * A controller's key goes to the key listener, its code mapped through the keymap entry for the
   * controller's name, and the answer is true. While the guide shows, keys only close it. A key
   * from anything else answers false.
   */
  public boolean handleExternalInput(KeyEvent event)
  {
    // indexOf gives -1 for an unknown device, so 0 means not a controller; for example, with
    // deviceIds [7, 12], an event from 12 is player 2.
    int playerId = this.deviceIds.indexOf(event.getDeviceId()) + 1;
    if (playerId == 0)
      return false;
    if (this.guideView != null)
    {
      // Only the release closes the guide, so the press before it is swallowed too and no half key
      // reaches the game.
      if (event.getAction() == KeyEvent.ACTION_UP)
        closeGameGuide();
      return true;
    }
    int keyCode = event.getKeyCode();
    InputDevice device = InputDevice.getDevice(event.getDeviceId());
    // The entry is looked up on each key instead of taken from devices, so a keymap that loads
    // after the controller joined still applies.
    ControllerDevice entry = device == null ? null : findKeymapEntry(device.getName());
    if (entry != null)
      keyCode = entry.mapKeyCode(keyCode);
    // Other actions, such as ACTION_MULTIPLE, reach no listener yet still answer true.
    if (this.keyListener != null)
    {
      if (event.getAction() == KeyEvent.ACTION_DOWN)
        this.keyListener.onControllerKeyDown(playerId, keyCode, new ControllerKeyEvent(event));
      else if (event.getAction() == KeyEvent.ACTION_UP)
        this.keyListener.onControllerKeyUp(playerId, keyCode, new ControllerKeyEvent(event));
    }
    return true;
  }

  /**
   * A controller's stick move goes to the stick listener, each axis made -1, 0 or 1. The right
   * stick also moves the cursor. Anything else answers false.
   */
  public boolean handleExternalInput(MotionEvent event)
  {
    int playerId = this.deviceIds.indexOf(event.getDeviceId()) + 1;
    if ((playerId == 0) || (event.getAction() != MotionEvent.ACTION_MOVE))
      return false;
    if (this.stickListener != null)
    {
      // Both sticks are reported on every move, even when only one changed; for example, an X of
      // 0.7 and a Y of -0.2 give 1 and 0.
      this.stickListener.onLeftStickChanged(playerId, simple(event.getAxisValue(MotionEvent.AXIS_X)), simple(event.getAxisValue(MotionEvent.AXIS_Y)));
      this.stickListener.onRightStickChanged(playerId, simple(event.getAxisValue(MotionEvent.AXIS_Z)), simple(event.getAxisValue(MotionEvent.AXIS_RZ)));
    }
    // The cursor gets the raw axis values, not the simplified ones, so a half-pushed stick moves
    // it half as far.
    this.cursorService.moveBy(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
    return true;
  }

  public void handleFullScreenMode()
  {
    this.mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * Shows the help page over the game: the controls that the game gets, then how to go on. It
   * closes at the first controller key released.
   */
  public void showGameGuide(boolean hasNext)
  {
    // An open guide is removed first, so at most one overlay is attached.
    if (this.guideView != null)
      closeGameGuide();
    String[] lines = {"Move: D-pad or left stick", "Confirm: confirm button", "Cancel: cancel button or Back", hasNext ? "press any key to go on" : "press any key to close"};
    LinearLayout lv = new LinearLayout(this.mActivity);
    lv.setOrientation(LinearLayout.VERTICAL);
    for (String line : lines)
    {
      TextView tv = new TextView(this.mActivity);
      tv.setText(line);
      tv.setTextColor(Color.WHITE);
      tv.setTextSize(24.0F);
      lv.addView(tv);
    }
    ScrollView sv = new ScrollView(this.mActivity);
    sv.setBackgroundColor(Color.argb(230, 0, 0, 0));
    sv.addView(lv);
    this.guideView = sv;
    this.mActivity.addContentView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Callers check guideView first; the view is removed from the parent that addContentView gave
   * it.
   */
  private void closeGameGuide()
  {
    ((ViewGroup)this.guideView.getParent()).removeView(this.guideView);
    this.guideView = null;
  }

  private void addDevice(int deviceId)
  {
    InputDevice device = InputDevice.getDevice(deviceId);
    // A device already listed is ignored, so repeated added callbacks or onResume scans never give
    // one controller two player numbers.
    if ((device == null) || (this.deviceIds.contains(deviceId)) || (!isController(device)))
      return;
    ControllerDevice controller = findKeymapEntry(device.getName());
    if (controller == null)
      controller = new ControllerDevice(device.getName(), ControllerDevice.TYPE_GAMEPAD);
    this.deviceIds.add(deviceId);
    this.devices.add(controller);
    // The size after adding is the new controller's player number, since it went to the end of the
    // list.
    if (this.stateListener != null)
      this.stateListener.onControllerStateChanged(this.deviceIds.size(), OnStateListener.STATE_CONNECTED, controller);
  }

  private void removeDevice(int deviceId)
  {
    int index = this.deviceIds.indexOf(deviceId);
    if (index < 0)
      return;
    // Removing by index shifts later controllers down, so their player numbers drop by one without
    // callbacks of their own.
    this.deviceIds.remove(index);
    ControllerDevice controller = this.devices.remove(index);
    if (this.stateListener != null)
      this.stateListener.onControllerStateChanged(index + 1, OnStateListener.STATE_DISCONNECTED, controller);
  }

  private ControllerDevice findKeymapEntry(String name)
  {
    if ((this.keymapManager == null) || (name == null))
      return null;
    return this.keymapManager.findDeviceByName(name);
  }

  private InputManager inputManager()
  {
    return (InputManager)this.mActivity.getSystemService(Context.INPUT_SERVICE);
  }

  private static boolean isController(InputDevice device)
  {
    int sources = device.getSources();
    // Each source constant includes a class bit that other devices share, so the mask must equal
    // the whole constant; a nonzero test would also let keyboards in.
    return ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
  }

  private static float simple(float axis)
  {
    // Values of exactly plus or minus 0.5 count as centred: for example, -0.6 gives -1 and 0.5
    // gives 0.
    return axis < -0.5F ? -1.0F : (axis > 0.5F ? 1.0F : 0.0F);
  }

  public interface OnControllerSeviceListener
  {
    void onControllerServiceReady(boolean isSuccess);
  }
}
