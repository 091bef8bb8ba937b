package com.valrera.android.russiablock;

import android.app.Application;
import android.content.SharedPreferences;

import com.valrera.android.russiablock.utils.MimeTypeMapUtils;
import com.valrera.android.russiablock.utils.UnityNative;
import com.valrera.android.russiablock.utils.UpgradeHelper;

public class RussiaBlockApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UnityNative.init(this);
        MimeTypeMapUtils.init(this);
        UpgradeHelper.getInstance().init(this);
        // 首次启动生成 udid, 之后一直不变
        SharedPreferences sharedPreferences = getSharedPreferences("russiablock_common", MODE_PRIVATE);
        if (!sharedPreferences.contains("udid")) {
            sharedPreferences.edit().putString("udid", UnityNative.GetRandomId()).commit();
        }
    }
}
