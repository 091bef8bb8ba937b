package com.valrera.android.russiablock.manager;

import android.content.Context;

import com.valrera.android.russiablock.MainH5Activity;
import com.valrera.android.russiablock.bean.AdData;

/**
 * 激励视频广告
 */
public class ADRewardManager extends AdManager {
    private static ADRewardManager sInstance;

    private ADRewardManager(Context context) {
        super(context, "reward_video");
    }

    public static synchronized ADRewardManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.context != application) {
            sInstance = new ADRewardManager(application);
        }
        return sInstance;
    }

    public void showRewardedVideo(AdData data, MainH5Activity.OnAdShowListner listener) {
        show(data, listener);
    }
}
