/*
 * Stand-in for the TV SDK client, a billing and sign-in service that is not rebuilt here. It
 * signs nobody in and answers every payment unpaid. Only a test's own call to setPaying can make
 * it pay; then it keeps the order codes it was paid for, as unfinished orders.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSDKClient {
    private final List<String> orders = new ArrayList<String>();
    private volatile boolean paying;
    public volatile boolean loginAsked;

    public String init(HashMap<String, String> info, Activity activity) {
        try {
            return new JSONObject()
                    .put("bossId", info.get("cpId") + "-" + info.get("gameId"))
                    .put("userId", info.get("userId"))
                    .put("maxPrice", "0")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void login() {
        loginAsked = true;
    }

    /** For tests only: makes the next payments succeed. */
    public void setPaying(boolean value) {
        paying = value;
    }

    public synchronized String pay(HashMap<String, String> payInfo) {
        if (!paying) {
            return "{\"payResult\":\"false\",\"payResultInfo\":\"unpaid: the TV SDK stand-in takes no payment\"}";
        }
        orders.add(payInfo.get("orderCode"));
        return "{\"payResult\":\"true\"}";
    }

    public synchronized String getUnfinshOrders() {
        return new JSONArray(orders).toString();
    }
}
