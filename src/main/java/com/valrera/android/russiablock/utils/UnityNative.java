package com.valrera.android.russiablock.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import com.valrera.android.russiablock.ValreRaWebActivity;

import java.util.UUID;

/**
 * 原生能力: 事件上报(写入日志), 设备信息, 打开奖励页面
 */
public class UnityNative {
    private static final String TAG = "ad_store";
    private static final String TITLE_COLOR = "#E8453C";
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void OnEvent(String name) {
        Log.e(TAG, "event " + name);
    }

    public static void OnEvent(String name, String body) {
        Log.e(TAG, "event " + name + " " + body);
    }

    public static void OnEventString(String name, String body) {
        OnEvent(name, body);
    }

    public static String GetDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String GetUAParam() {
        return WebSettings.getDefaultUserAgent(sContext);
    }

    public static String GetRandomId() {
        return UUID.randomUUID().toString();
    }

    public static String GetAndroidId() {
        return IDT.getDeviceID(sContext);
    }

    public static String GetImei() {
        try {
            TelephonyManager manager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static void WithDraw(String udid) {
        startWeb(udid, "withDraw", "提现");
    }

    public static void StartFH(String udid) {
        startWeb(udid, "start_fh", "分红");
    }

    public static void startRob(String udid) {
        startWeb(udid, "to_rob", "抢红包");
    }

    private static void startWeb(String udid, String action, String title) {
        Intent intent = new Intent(sContext, ValreRaWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ValreRaWebActivity.KEY_PHONEID, udid);
        intent.putExtra(ValreRaWebActivity.KEY_ACTION, action);
        intent.putExtra(ValreRaWebActivity.KEY_TITLE, title);
        intent.putExtra(ValreRaWebActivity.KEY_TITLE_COLOR, TITLE_COLOR);
        sContext.startActivity(intent);
    }
}
