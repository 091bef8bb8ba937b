package com.valrera.android.russiablock;

import static com.valrera.android.russiablock.MainH5ActivityTest.adUtils;
import static com.valrera.android.russiablock.MainH5ActivityTest.pageMessage;
import static com.valrera.android.russiablock.MainH5ActivityTest.start;
import static com.valrera.android.russiablock.MainH5ActivityTest.web;
import static com.valrera.android.russiablock.MainH5ActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /** Runs the main looper task by task and collects what the page receives, as "action ad_id ad_type". */
    static List<String> pageMessages(ShadowWebView web) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> messages = new ArrayList<>();
        String last = web.getLastEvaluatedJavascript();
        while (!looper.getNextScheduledTaskTime().isZero()) {
            looper.runOneTask();
            String script = web.getLastEvaluatedJavascript();
            if (script != last) {
                JSONObject message = pageMessage(script);
                messages.add((message.getString("action") + " " + message.optString("ad_id")
                        + " " + message.optString("ad_type")).trim());
            }
            last = script;
        }
        return messages;
    }

    static MainH5Activity pageFinished() {
        MainH5Activity activity = start();
        web(activity).getWebViewClient().onPageFinished(webView(activity), "file:///android_asset/H5/index.html");
        return activity;
    }

    @Test
    public void rewardAndFullVideoPlayToTheirEnd() throws Exception {
        MainH5Activity activity = pageFinished();
        adUtils(activity).showAd("{\"ad_id\":\"r1\",\"ad_type\":\"reward_video\",\"ad_source\":\"level\"}");
        assertEquals("[onPause, play r1 reward_video, over r1 reward_video]", pageMessages(web(activity)).toString());

        adUtils(activity).showAd("{\"ad_id\":\"f1\",\"ad_type\":\"full_video\"}");
        assertEquals("[onPause, play f1 full_video, over f1 full_video]", pageMessages(web(activity)).toString());

        // a new ad was preloaded after the first one played
        adUtils(activity).showAd("{\"ad_id\":\"r2\",\"ad_type\":\"reward_video\"}");
        assertEquals("[onPause, play r2 reward_video, over r2 reward_video]", pageMessages(web(activity)).toString());
    }

    @Test
    public void adNotReadyOrBadJsonGivesError() throws Exception {
        MainH5Activity activity = start();
        adUtils(activity).showAd("{\"ad_id\":\"r1\",\"ad_type\":\"reward_video\"}");
        assertEquals("[error r1 reward_video]", pageMessages(web(activity)).toString());

        adUtils(activity).showAd("not json");
        assertEquals("[error]", pageMessages(web(activity)).toString());
    }
}
