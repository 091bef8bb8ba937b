package com.valrera.android.russiablock.manager;

import android.content.Context;

import com.valrera.android.russiablock.MainH5Activity;
import com.valrera.android.russiablock.bean.AdData;

/**
 * 全屏视频广告
 */
public class ADFullManager extends AdManager {
    private static ADFullManager sInstance;

    private ADFullManager(Context context) {
        super(context, "full_video");
    }

    public static synchronized ADFullManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.context != application) {
            sInstance = new ADFullManager(application);
        }
        return sInstance;
    }

    public void showFullVideo(AdData data, MainH5Activity.OnAdShowListner listener) {
        show(data, listener);
    }
}
