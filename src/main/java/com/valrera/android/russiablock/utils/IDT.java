package com.valrera.android.russiablock.utils;

import android.content.Context;
import android.provider.Settings;

public class IDT {

    /**
     * 设备标识: 没有厂商标识 SDK, 使用 ANDROID_ID
     */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
