/*
 * Hosts the Unity player and bridges two external SDKs to it: a game controller service and a TV
 * payment client. onCreate first registers the activity as key, stick and state listener on the
 * controller service, then creates the payment client and initializes it, and the init reply fills
 * the static platformId, account and maxPrice fields. Controller keys and left-stick directions
 * become named calls on the Unity object Controller, while payment, parameter, config and
 * unfinished-order results go to the Unity object SdkManager through UnitySendMessage. Lifecycle
 * callbacks forward to the controller service while it exists; onDestroy unregisters and nulls it,
 * which is why later uses check for null. The static pay, getParam and checkUnfinishedOrders
 * methods rely on onCreate having already created tvsdk and filled the static fields.
 */
package com.tordedex.superWings.game;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.TVSDKGlobe;
import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnSimpleStickListener;
import com.brisato.lib.controller.OnStateListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 \~chinese
 <p>
 * 所有的Activity需要扩展该类,用于初始化和释放资源.
 * \~english
 <p>
 * All Activity need to extend this class and release resource.
 */
public class ControllerActivity extends UnityPlayerActivity implements ControllerService.OnControllerSeviceListener, OnKeyListener, OnSimpleStickListener,
        OnStateListener {

    /**
     * Handle service connection
     */
    public ControllerService mControllerService;
    /**
     * Filled only by showView: four price buttons at indexes 0 to 3 and the exit button at index
     * 4.
     */
    private Button[] moneyBtn;

    /**
     * boss平台标识
     */
    public static String platformId = "";

    /**
     * 用户ID
     */
    public static String account = "";

    /**
     * Static, like platformId and account, so the static methods getParam, pay and getOnlyID can
     * read the init values without an activity instance.
     */
    public static String maxPrice = "";

    /**
     * 支付类
     */
    public static TVSDKClient tvsdk = null;

    /**
     * These three values are passed to tvsdk.init under the keys cpId, gameId and key in initPay.
     */
    public String cpId = "YOUR_CP_ID";
    public String gameId = "YOUR_GAME_ID";
    public String key = "YOUR_TVSDK_KEY";
    /**
     * Only a MessageHandler runs checkUnfinishedOrders when it receives a message whose what
     * equals STAGE_GAME.
     */
    MessageHandler messageHandler;
    /**
     * Index order is 0 up, 1 down, 2 left, 3 right, and each slot is 1 while that direction is
     * held. This array keeps the state from the previous left-stick event, so press and release
     * changes can be detected.
     */
    int[] currentPressedOld = new int[4];//旧上下左右
    int[] currentPressed = new int[4];//新上下左右


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Java already starts both arrays zeroed. These loops reset them so the first stick event
        // after creation compares against all directions released.
        for (int i = 0; i < currentPressed.length; i++) {
            currentPressed[i] = 0;
        }
        for (int i = 0; i < currentPressedOld.length; i++) {
            currentPressedOld[i] = 0;
        }
        // The controller service is set up before the payment client. initPay needs tvsdk, so
        // tvsdk must be assigned before initPay runs.
        buildTordedexService();
        tvsdk = new TVSDKClient();
        initPay();
    }

    /**
     * 做登录接口
     */
    public void login() {
        tvsdk.login();
    }

    void buildTordedexService() {
        mControllerService = Controller.getControllerService(this);
        // If you want to listen the key event , set the OnKeyListener
        mControllerService.setKeyListener(this);
        // If you want to listen the stick key,please set the SimpleStickListener
        mControllerService.setSimpleStickListener(this);
        // If you want to listen the bluetooth state,please set the StateListener
        mControllerService.setStateListener(this);
        // If you want to listen the controller service ready or not,please set the ControllerService Listener
        mControllerService.setControllerServiceListener(this);

        // The Handler is created on the thread that runs onCreate, so work the service posts to it
        // runs on that thread's looper.
        mControllerService.setHandler(new Handler());
        // register is attempted only when the service reports it is not yet enabled. A failure is
        // only printed, and the activity continues without a working service.
        if (mControllerService != null && !mControllerService.isServiceEnable()) {
            try {
                mControllerService.register();

            } catch (ControllerServiceException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControllerService != null) {
            // Must call unregister when the activity will not be use
            mControllerService.unregister();
            mControllerService = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.onPause();
            // Keep-screen-on is cleared only while a service exists. onResume sets it again only
            // if a controller is connected.
            setScreenOnMode(false);
        }
    }

    /**
     * \~chinese 启动指针模式 \~english Create a cursor for moving situation.
     */
    public void startCursorMode(int resId) {
        // Does nothing when the service was released or has no cursor service.
        if (mControllerService != null && mControllerService.getCursorService() != null) {
            mControllerService.getCursorService().createCursor(resId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TVSDKGlobe.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mControllerService != null) {
            // 开始
            mControllerService.onResume();
            // Keep-screen-on is turned on only when a controller is connected at resume time. The
            // state-change callbacks below do not toggle it later.
            mControllerService.handleFullScreenMode();

            if (mControllerService.hasDeviceConnected()) {
                setScreenOnMode(true);
            }
        }
    }

    /**
     * \～chinese 展示引导页面 \～english Show the help page.
     */
    public void showGameGuide(boolean hasNext) {
        if (mControllerService != null) {
            mControllerService.showGameGuide(hasNext);
        }
    }

    public boolean hasDeviceConnected() throws ControllerServiceException {
        // Unlike the other accessors, this one throws instead of returning false once the service
        // is missing, for example after onDestroy.
        if (mControllerService == null) {
            throw new ControllerServiceException(
                    "Controller Service is not connected to driver, please install your driver first and wait for connection build");
        }
        return mControllerService.hasDeviceConnected();
    }

    /*
    * Set the Arrow Resource when  use the default
    * */
    public void setArrowResId(int imageResId) {
        if (mControllerService != null && mControllerService.getCursorService() != null) {
            mControllerService.getCursorService().setCursorResource(imageResId);
        }
    }


    protected void setScreenOnMode(boolean value) {
        if (value) {
            // 设置当前屏幕不会熄灭
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onControllerStateChanged(int playerOrder, int state, ControllerDevice device) {
    }

    @Override
    public void onBluetoothStateChanged(int state) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent to Unity as the same cancel message that controller key 98
        // produces. Returning true keeps super.onKeyDown from applying its default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String goName = "Controller";
            String funcName = "KeyCode_cancel";
            String msg = "KeyCode_cancel";
            UnityPlayer.UnitySendMessage(goName, funcName, msg);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onControllerKeyDown(int playerId, int keyCode, ControllerKeyEvent event) {
        String goName = "Controller";
        String funcName = "";
        String msg = funcName;
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
            funcName = "KeyCode_left";
            msg = funcName;
        }
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            funcName = "KeyCode_right";
            msg = funcName;
        }
        if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
            funcName = "KeyCode_up";
            msg = funcName;
        }
        if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
            funcName = "KeyCode_down";
            msg = funcName;
        }
        if (99 == keyCode) {
            funcName = "KeyCode_confirm";
            msg = funcName;
        }
        if (98 == keyCode) {
            funcName = "KeyCode_cancel";
            msg = funcName;
        }
        if (!"".equals(funcName)) {
            UnityPlayer.UnitySendMessage(goName, funcName, msg);
        }
        // Every controller key, mapped or not, also goes through onKeyDown with a null event. A
        // controller key carrying the back key code therefore reaches the same KeyCode_cancel
        // message.
        onKeyDown(keyCode, null);
    }

    @Override
    public void onControllerKeyUp(int playerId, int keyCode, ControllerKeyEvent event) {
        String goName = "Controller";
        String funcName = "";
        String msg = funcName;
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
            funcName = "KeyCode_left_up";
            msg = funcName;
        }
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            funcName = "KeyCode_right_up";
            msg = funcName;
        }

        if (99 == keyCode) {
            funcName = "KeyCode_confirm_up";
            msg = funcName;
        }
        if (98 == keyCode) {
            funcName = "KeyCode_cancel_up";
            msg = funcName;
        }
        if (!"".equals(funcName)) {
            UnityPlayer.UnitySendMessage(goName, funcName, msg);
        }
        // Stick-generated releases pass a null ControllerKeyEvent, so the inner keyEvent is read
        // only when an event exists.
        onKeyUp(keyCode, event == null ? null : event.keyEvent);

    }


    /**
     * \～chinese 判断服务是否已经连接 \～english Judge the service is ready or not .
     *
     * @return true: if service ready,else return false.
     */
    public boolean isControllerServiceEnable() {
        return mControllerService != null && mControllerService.isServiceEnable();
    }

    /**
     * \~chinese 获取手柄服务 \~english Get the controller service.
     *
     * @return the controller service, or null if it was released.
     */
    public ControllerService getControllerService() {
        return mControllerService;
    }

    @Override
    public void onControllerServiceReady(boolean isSuccess) {
    }

    @Override
    public void onLeftStickChanged(int playerId, float x, float y) {
        // Called on every stick event, before any key messages are produced.
        TVSDKGlobe.setControlMode(true);

        // 将摇杆方向转换为方向键的按下和抬起
        currentPressed[2] = x == -1 ? 1 : 0;
        currentPressed[3] = x == 1 ? 1 : 0;
        currentPressed[0] = y == -1 ? 1 : 0;
        currentPressed[1] = y == 1 ? 1 : 0;

        // A press is sent only on a 0 to 1 change. Because of else-if, at most one vertical and
        // one horizontal press are sent per event, with up checked before down and left before
        // right.
        if (currentPressed[0] == 1 && currentPressedOld[0] != 1) {
            onControllerKeyDown(playerId, KeyEvent.KEYCODE_DPAD_UP, null);
        } else if (currentPressed[1] == 1 && currentPressedOld[1] != 1) {
            onControllerKeyDown(playerId, KeyEvent.KEYCODE_DPAD_DOWN, null);
        }
        if (currentPressed[2] == 1 && currentPressedOld[2] != 1) {
            onControllerKeyDown(playerId, KeyEvent.KEYCODE_DPAD_LEFT, null);
        } else if (currentPressed[3] == 1 && currentPressedOld[3] != 1) {
            onControllerKeyDown(playerId, KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }

        // Example: x jumps from -1 to 1 in one event. The press block sends a right press because
        // slot 3 changes from 0 to 1. This block then sends a left release because slot 2 changes
        // from 1 to 0. So the right press reaches Unity before the left release.
        if (currentPressed[0] == 0 && currentPressedOld[0] == 1) {
            onControllerKeyUp(playerId, KeyEvent.KEYCODE_DPAD_UP, null);
        } else if (currentPressed[1] == 0 && currentPressedOld[1] == 1) {
            onControllerKeyUp(playerId, KeyEvent.KEYCODE_DPAD_DOWN, null);
        }
        if (currentPressed[2] == 0 && currentPressedOld[2] == 1) {
            onControllerKeyUp(playerId, KeyEvent.KEYCODE_DPAD_LEFT, null);
        } else if (currentPressed[3] == 0 && currentPressedOld[3] == 1) {
            onControllerKeyUp(playerId, KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        // Copying the new state must come last; otherwise the change checks above would compare
        // the state with itself.
        for (int i = 0; i < currentPressed.length; i++) {
            currentPressedOld[i] = currentPressed[i];
        }

    }

    @Override
    public void onRightStickChanged(int playerId, float x, float y) {
    }

    /**
     * \～chinese 将事件传递至游戏手柄服务 \～english Send event to game controller service.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller service gets the first chance at every key event. Only events it does not
        // consume reach the normal dispatch, which is where onKeyDown and onKeyUp are called.
        if (mControllerService != null && mControllerService.handleExternalInput(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * \～chinese 将事件传递至游戏手柄服务 \～english Send event to game controller service.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Motion events such as joystick axes follow the same rule: the service may consume them
        // before the default dispatch.
        if (mControllerService != null && mControllerService.handleExternalInput(ev)) {
            return true;
        } else {
            return super.dispatchGenericMotionEvent(ev);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mControllerService != null) {
            mControllerService.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mControllerService != null) {
            mControllerService.onStop();
        }
    }

    private int selectIndex = 0;




    /**
     * 初始化支付接口
     */
    public void initPay() {
        // tvsdk must already exist; onCreate creates it just before this call. deviceId and userId
        // are sent empty.
        HashMap<String, String> initInfo = new HashMap<String, String>();
        initInfo.put("key", key);// *********由TV+提供**********//
        initInfo.put("cpId", cpId);// *********由TV+提供**********//
        initInfo.put("gameId", gameId);// *********由TV+提供**********//
        // *********联机游戏该字段为true，对于单机游戏该字段为false**********//
        initInfo.put("isNetGame", "false");
        initInfo.put("deviceId", "");
        initInfo.put("userId", "");

        // init returns its result as a JSON string, which is parsed right away.
        String tvsdkInitInfo = tvsdk.init(initInfo, this);
        try {
            JSONObject tvsdkInitJson = new JSONObject(tvsdkInitInfo);
            // *********以下字段需要游戏保存**********//
            platformId = tvsdkInitJson.getString("bossId");
            account = tvsdkInitJson.getString("userId");
            maxPrice = tvsdkInitJson.getString("maxPrice");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds a scrollable vertical column over the Unity content: four top-up buttons for 100, 50,
     * 20 and 10, then an exit button. Each button shares the same margins of 300 left and right,
     * 50 top and 20 bottom.
     */
    private void showView() {
        ScrollView sv = new ScrollView(this);
        LinearLayout lv = new LinearLayout(this);
        lv.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(300, 50, 300, 20);

        moneyBtn = new Button[5];
        int[] price = {100, 50, 20, 10};
        selectIndex = 0;
        for (int i = 0; i < 4; i++) {
            moneyBtn[i] = new Button(this);
            moneyBtn[i].setText("充值" + price[i] + "元");
            moneyBtn[i].setLayoutParams(lp);
            moneyBtn[0].setBackgroundColor(Color.YELLOW);
            lv.addView(moneyBtn[i]);
        }
        moneyBtn[4] = new Button(this);
        moneyBtn[4].setText("退出游戏 ");
        moneyBtn[4].setLayoutParams(lp);
        lv.addView(moneyBtn[4]);

        sv.addView(lv);
        addContentView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * The order id is account, then the current time in milliseconds, then a number from 0 to 999,
     * joined as decimal text. For example, account u1, time 5000 and random 42 give u1500042.
     */
    private static String getOnlyID() {
        long curtime = System.currentTimeMillis();
        return account + curtime + getRandom(1000);
    }

    private static int getRandom(int bound) {
        Random rand = new Random();
        // nextInt can be negative, and Java's % keeps the sign. Adding bound and taking the
        // remainder again maps the value into 0 to bound-1. For example, with bound 1000, -7
        // becomes -7, then 993, then 993.
        return (rand.nextInt() % bound + bound) % bound;
    }


    /**
     * Runs the payment call on a new thread, so the caller does not wait for it. The result
     * reaches Unity only through updateResult, as PayResult on SdkManager.
     */
    public static void pay(final String gcode) {//gcode商品代码
        new Thread() {

            @Override
            public void run() {
                HashMap<String, String> payInfo = new HashMap<String, String>();
                payInfo.put("productId", gcode);
                payInfo.put("notifyUrl", "");
                payInfo.put("gameExtend", "");
                // The order code is the generated id, a pipe, and the product code.
                // checkUnfinishedOrders splits on that pipe and takes the second part to recover
                // the product code.
                payInfo.put("orderCode", getOnlyID() + "|" + gcode);// *********随机订单号与商品id组成订单号**********//
                payInfo.put("userId", account);// *********当前登录玩家的ID**********//

                String payResultInfo = tvsdk.pay(payInfo);
                if (payResultInfo == null) {
                    updateResult(false, "result null");
                } else {
                    try {
                        JSONObject payJasonObj = new JSONObject(payResultInfo);
                        // Success is decided by comparing the payResult value with the string
                        // true. Any other value sends payResultInfo back as the failure message.
                        if (payJasonObj.getString("payResult").equals("true")) {
                            updateResult(true, "null");

                        } else {
                            updateResult(false, payJasonObj.getString("payResultInfo"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that cannot be parsed is also reported as a failed payment,
                        // using the exception text as the message.
                        updateResult(false, e.toString());
                    }
                }
            }

        }.start();

    }

    //返回初始化时获取的一些参数
    public static void getParam() {
        // Sends the three values captured by initPay as three separate Unity messages, in this
        // order: platform id, account, max price.
        returnResultBossId(platformId);
        returnResultAccount(account);
        returnResult(maxPrice);
    }

    //读取配置文件
    public static void readProperties() {
        Properties prop = new Properties();
        // The file is looked up at the classpath root.
        InputStream inputStream = ControllerActivity.class.getResourceAsStream("/config.properties");
        String filePath = null;
        try {
            prop.load(inputStream);
            inputStream.close();

            filePath = prop.getProperty("tvsdkUrl").trim();


        } catch (IOException e) {
            e.printStackTrace();
        }
        // If loading throws IOException, filePath stays null, and that null is what gets sent to
        // Unity.
        returnTvsdkUrl(filePath);
    }

    /**
     * Used by getParam for maxPrice. The Unity method it calls is returnMaxValue, a name that
     * differs from this helper's name.
     */
    private static void returnResult(String resultCode) {
        String goName = "SdkManager";
        String funcName = "returnMaxValue";
        UnityPlayer.UnitySendMessage(goName, funcName, resultCode);
    }

    private static void returnResultBossId(String bossId) {
        String goName = "SdkManager";
        String funcName = "returnBossId";
        UnityPlayer.UnitySendMessage(goName, funcName, bossId);
    }

    private static void returnResultAccount(String account) {
        String goName = "SdkManager";
        String funcName = "returnAccount";
        UnityPlayer.UnitySendMessage(goName, funcName, account);
    }

    /**
     * Called once for each recovered unfinished order by checkUnfinishedOrders.
     */
    private static void returnProductId(String productId) {
        String goName = "SdkManager";
        String funcName = "returnProduct";
        UnityPlayer.UnitySendMessage(goName, funcName, productId);
    }

    private static void returnTvsdkUrl(String tvsdkUrl) {
        String goName = "SdkManager";
        String funcName = "returnTvsdkUrl";
        UnityPlayer.UnitySendMessage(goName, funcName, tvsdkUrl);
    }



    /**
     * Handles its messages on the looper of the thread it is created on. Codes other than
     * STAGE_GAME are ignored.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STAGE_GAME: {
                    checkUnfinishedOrders();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * 查询未完成的订单，如果有需要补单。
     */
    public static void checkUnfinishedOrders() {
        // The reply is expected to be a JSON array of order codes. A null or empty reply skips the
        // check entirely.
        String unfinishOrdersInfo = tvsdk.getUnfinshOrders();
        if (unfinishOrdersInfo != null && !unfinishOrdersInfo.equals("")) {
            try {
                JSONArray jsonArr = new JSONArray(unfinishOrdersInfo);
                for (int i = 0; i < jsonArr.length(); i++) {
                    try {
                        // A parse error in one entry is printed and the loop continues with the
                        // next entry. A malformed array as a whole is caught by the outer handler
                        // instead.
                        String hasPayOrder = jsonArr.getString(i);
                        if(!"".equals(hasPayOrder)){
                            // The split uses an escaped pipe because split takes a regular
                            // expression. For example, u1500042|gem10 yields gem10 as the product
                            // code sent to Unity.
                            String strArr[] = hasPayOrder.split("\\|");
                            String gcode = strArr[1];
                            returnProductId(gcode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 向Unity返回支付结果
     */
    private static void updateResult(boolean flag, String msg) {
        // On success the fixed text success is sent and msg is ignored. On failure msg itself
        // becomes the PayResult argument.
        if (flag) {
            String goName = "SdkManager";
            String funcName = "PayResult";
            String paramMsg = "success";
            UnityPlayer.UnitySendMessage(goName, funcName, paramMsg);

        } else {
            String goName = "SdkManager";
            String funcName = "PayResult";
            UnityPlayer.UnitySendMessage(goName, funcName, msg);
        }
    }

    /**
     * The only message code that MessageHandler acts on.
     */
    public static final int STAGE_GAME = 1;
}
