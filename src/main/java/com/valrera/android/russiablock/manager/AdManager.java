package com.valrera.android.russiablock.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrera.android.russiablock.MainH5Activity;
import com.valrera.android.russiablock.bean.AdData;

import adnetwork.AdNetwork;

/**
 * 广告管理: 预加载一个广告, 播放后重新加载; 没有准备好的广告时回调 error 并开始加载.
 * 回调都在主线程.
 */
abstract class AdManager {
    final Context context;
    private final String kind;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile AdNetwork.Ad readyAd;

    AdManager(Context context, String kind) {
        this.context = context;
        this.kind = kind;
    }

    public void loadRewardAd(AdData data) {
        if (readyAd != null) {
            return;
        }
        AdNetwork.load(kind, new AdNetwork.LoadListener() {
            @Override
            public void onLoaded(AdNetwork.Ad ad) {
                Log.e("ad_store", kind + " loaded");
                readyAd = ad;
            }
        });
    }

    void show(final AdData data, final MainH5Activity.OnAdShowListner listener) {
        AdNetwork.Ad ad = readyAd;
        readyAd = null;
        if (ad == null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.error(kind + " not ready", data);
                }
            });
            loadRewardAd(data);
            return;
        }
        ad.play(new AdNetwork.PlayListener() {
            @Override
            public void onStart() {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.startPlay(data);
                    }
                });
            }

            @Override
            public void onEnd(final boolean complete) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.reward(complete, data);
                    }
                });
                loadRewardAd(data);
            }
        });
    }
}
