/*
 * Exercises the web-page activity under Robolectric, driving each test through the `open` helper
 * and reading results back through the web view's shadow. The first test follows one session from
 * start to close: it loads the page, fills the title bar, exposes the bridge objects to script,
 * plays ads, handles the back key and closes from script. The other tests check link routing, the
 * title-less type 1 layout and the early close when the phone id is missing.
 */
package com.valrera.android.russiablock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrera.android.eliminate.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ValreRaWebActivityTest {

    /**
     * Builds the launch intent with phone id, action, title, title colour and the given type, so
     * callers vary only the layout type.
     */
    private static ValreRaWebActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValreRaWebActivity.class)
                .putExtra(ValreRaWebActivity.KEY_PHONEID, "phone-1")
                .putExtra(ValreRaWebActivity.KEY_ACTION, "start_fh")
                .putExtra(ValreRaWebActivity.KEY_TITLE, "分红")
                .putExtra(ValreRaWebActivity.KEY_TITLE_COLOR, "#E8453C")
                .putExtra(ValreRaWebActivity.KEY_TYPE, type);
        // `setup()` runs create, start and resume, so the page load and the bridge registration
        // have already happened when the activity is returned.
        return Robolectric.buildActivity(ValreRaWebActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(ValreRaWebActivity activity) {
        // The cast picks the `WebView` overload of `shadowOf`, which returns a `ShadowWebView`
        // rather than a plain view shadow.
        return shadowOf((WebView) activity.findViewById(R.id.fixWebView));
    }

    @Test
    public void loadsActionPageUnderColouredTitle() throws Exception {
        ValreRaWebActivity activity = open(0);
        // The expected URL ends with the action extra `start_fh`, so it shows the action picking
        // the page.
        assertEquals("https://game.example/start_fh", web(activity).getLastLoadedUrl());
        assertEquals("分红", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        View bar = activity.findViewById(R.id.webTitle);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Color.parseColor("#E8453C"), ((ColorDrawable) bar.getBackground()).getColor());

        // The object registered under the script name `xman` serves the phone id and device info;
        // the activity itself is registered as `AdUtils`.
        ValreRaWebActivity.ValreRaJsInterface xman =
                (ValreRaWebActivity.ValreRaJsInterface) web(activity).getJavascriptInterface("xman");
        assertEquals("phone-1", xman.getPhoneId());
        assertTrue(xman.getMobileInfo().contains("Android"));
        ValreRaWebActivity adUtils = (ValreRaWebActivity) web(activity).getJavascriptInterface("AdUtils");
        assertEquals("get_userinfo", new JSONObject(adUtils.getUserInfo()).getString("action"));

        // nothing preloaded here: the first ad errors and starts a load, the second plays
        adUtils.showAd("{\"ad_id\":\"v1\",\"ad_type\":\"reward_video\"}");
        assertEquals("[error v1 reward_video]", AdTest.pageMessages(web(activity)).toString());
        adUtils.showAd("{\"ad_id\":\"v2\",\"ad_type\":\"reward_video\"}");
        assertEquals("[play v2 reward_video, over v2 reward_video]", AdTest.pageMessages(web(activity)).toString());

        // With `canGoBack` forced true, the back key should step back in the page history exactly
        // once instead of closing the activity.
        web(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web(activity).getGoBackInvocations());

        adUtils.goBack();
        // Runs the work posted to the main looper, so a close that `goBack` queued has happened
        // before `isFinishing` is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSitesOpenOutsideTheBridge() {
        ValreRaWebActivity activity = open(0);
        WebView view = activity.findViewById(R.id.fixWebView);
        WebViewClient client = web(activity).getWebViewClient();
        // A link on the page's own host stays in the web view (`false`), while a foreign host is
        // handled (`true`) and sent on as an external activity whose data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://game.example/withDraw"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void typeOneHidesTitleAndBackViewCloses() {
        // Type 1 hides the coloured title bar, and the back view alone closes the page.
        ValreRaWebActivity activity = open(1);
        assertEquals(View.GONE, activity.findViewById(R.id.webTitle).getVisibility());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPhoneIdToastsAndCloses() {
        // The intent carries only an action, with no phone id, so the activity shows the user-info
        // failure toast and finishes during setup.
        ValreRaWebActivity activity = Robolectric.buildActivity(ValreRaWebActivity.class,
                new Intent().putExtra(ValreRaWebActivity.KEY_ACTION, "withDraw")).setup().get();
        assertEquals("获取用户信息失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
