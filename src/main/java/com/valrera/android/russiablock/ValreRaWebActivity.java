/*
 * Hosts a WebView page chosen by the "action" extra, exposes two JavaScript bridges to it, and
 * passes the page's ad requests to native ad managers, reporting their progress back into the
 * page. onCreate needs both the phoneId and action extras, or it finishes at once. It then sets up
 * the WebView, registers a ValreRaJsInterface as "xman" and the activity itself as "AdUtils", and
 * loads the page. Bridge calls arrive on the WebView's background bridge thread, so showAd and
 * goBack post their work to the mainThread handler. Ad listener events go out through
 * sendCallBack, which calls window._handleMessageFromNative in the page.
 */
package com.valrera.android.russiablock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.eliminate.R;
import com.valrera.android.russiablock.bean.AdData;
import com.valrera.android.russiablock.manager.ADFullManager;
import com.valrera.android.russiablock.manager.ADRewardManager;
import com.valrera.android.russiablock.utils.UnityNative;

import org.json.JSONObject;

public class ValreRaWebActivity extends Activity {

    /**
     * Intent extra names read in onCreate; KEY_ACTION also serves as the "action" field in the
     * JSON that sendCallBack and buildUserInfo send to the page.
     */
    public final static String KEY_PHONEID = "phoneId";
    public final static String KEY_ACTION = "action";
    public final static String KEY_TITLE = "title";
    public final static String KEY_TITLE_COLOR = "title_color";
    public final static String KEY_TYPE = "type";
    private WebView mWebView;
    private View webTitle;
    private View backView;
    private TextView tvTitle;
    private String mPhoneId;
    private String mAction;
    /**
     * Handler on the main looper; onDestroy sets it to null, after which showAd and goBack do
     * nothing.
     */
    private Handler mainThread;

    /**
     * Scripts reach the ValreRaJsInterface under this name, as window.xman.
     */
    private static final String NAME_JSINTERFACE = "xman";
    /**
     * JSON field names read from the showAd argument and written back by sendCallBack.
     */
    public static final String ID = "ad_id";
    public static final String AD_TYPE = "ad_type";
    public static final String AD_SOURCE = "ad_source";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            mPhoneId = getIntent().getStringExtra(KEY_PHONEID);
            mAction = getIntent().getStringExtra(KEY_ACTION);
        }
        mainThread = new Handler(Looper.getMainLooper());
        // The page URL is built from mAction and the bridge carries mPhoneId, so if either is
        // missing the activity shows a toast and closes before any layout is set.
        if (TextUtils.isEmpty(mPhoneId) || TextUtils.isEmpty(mAction)) {
            Toast.makeText(this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // One catch of Throwable covers every step below, so the first exception is only printed
        // and the steps after it are skipped; for example, a missing or malformed title_color also
        // skips UnityNative.OnEvent.
        try {
            setContentView(R.layout.activity_webview);
            mWebView = findViewById(R.id.fixWebView);
            mWebView.setInitialScale(100);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // URLs under the fixed game prefix return false, so the WebView loads them
                    // itself. Any other URL goes to the system as ACTION_VIEW and returns true, so
                    // the WebView never goes there. If no app can open it, the exception is
                    // printed and the URL is still consumed.
                    if (url.startsWith("https://game.example/")) {
                        return false;
                    }
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Only logs each request URL; returning the super result lets the WebView load
                    // it as usual.
                    Log.e("ad_store", "xxx=" + url);
                    return super.shouldInterceptRequest(view, url);
                }
            });
            WebSettings settings = mWebView.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setSafeBrowsingEnabled(false); // 禁用安全浏览
            }
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setJavaScriptEnabled(true);
            // Images load automatically on KitKat and later; on older versions they start out
            // blocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                settings.setLoadsImagesAutomatically(true);
            } else {
                settings.setLoadsImagesAutomatically(false);
            }
            settings.setUseWideViewPort(true);//缺省视图调整为适合屏幕
            settings.setLoadWithOverviewMode(true);//根据屏幕自适应
            // Both bridges are registered before loadUrl, so scripts on the first page can already
            // call them.
            mWebView.addJavascriptInterface(new ValreRaJsInterface(mPhoneId), NAME_JSINTERFACE);
            // Only the activity's @JavascriptInterface methods (showAd, getUserInfo and goBack)
            // can be called from the page.
            mWebView.addJavascriptInterface(this, "AdUtils");

            // The URL is the fixed prefix followed by the action extra as given; an action of
            // "a/b" loads the prefix plus "a/b".
            mWebView.loadUrl("https://game.example/" + mAction);
            backView = findViewById(R.id.back);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            tvTitle = findViewById(R.id.title);
            tvTitle.setText(getIntent().getStringExtra(KEY_TITLE));
            webTitle = findViewById(R.id.webTitle);
            // Type 1 hides the title bar. Any other value shows it, including the default -1 when
            // the extra is absent.
            if (getIntent().getIntExtra(KEY_TYPE, -1) == 1) {
                webTitle.setVisibility(View.GONE);
            } else {
                webTitle.setVisibility(View.VISIBLE);
            }
            // Color.parseColor throws when the extra is missing or not a colour string, and the
            // catch below swallows that.
            int titleColor = Color.parseColor(getIntent().getStringExtra(KEY_TITLE_COLOR));
            webTitle.setBackgroundColor(titleColor);
            UnityNative.OnEvent(mAction);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // mWebView stays null when onCreate finished early, so the check is needed here and in
            // onResume.
            if (mWebView != null) {
                mWebView.onPause();
            }
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void showAd(final String json) {
        // Called from page script on the bridge thread. WebView calls must run on the main thread,
        // so the work is posted there; once mainThread is null the request is dropped.
        if (mainThread != null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    showAdByJS(json);
                }
            });
        }
    }

    /**
     * Reads ad_id, ad_type and ad_source with optString, so an absent field becomes an empty
     * string, and logs an "ad_show" event. "reward_video" goes to ADRewardManager and "full_video"
     * to ADFullManager. Any other type only logs the event and sends nothing back to the page.
     * Malformed JSON lands in the catch, which sends "error" with the still-unset AdData.
     */
    private void showAdByJS(String json) {
        final AdData adData = new AdData();
        try {
            JSONObject info = new JSONObject(json);
            adData.setId(info.optString(ID));
            adData.setType(info.optString(AD_TYPE));
            adData.setSource(info.optString(AD_SOURCE));
            final JSONObject eventJSON = new JSONObject();
            eventJSON.put("source", adData.getSource());
            eventJSON.put("ad_type", adData.getType());
            UnityNative.OnEventString("ad_show",eventJSON.toString());
            // Both listeners turn ad events into page actions the same way: reward gives "over"
            // whatever isReward is, error gives "error", and startPlay gives "play".
            if ("reward_video".equals(info.optString(AD_TYPE))) {
                ADRewardManager.getInstance(this).showRewardedVideo(adData, new MainH5Activity.OnAdShowListner() {
                    @Override
                    public void reward(boolean isReward, AdData adData) {
                        sendCallBack(adData, "over");
                    }

                    @Override
                    public void error(String msg, AdData adData) {
                        sendCallBack(adData, "error");
                        UnityNative.OnEvent("ad_error", eventJSON.toString());
                    }

                    @Override
                    public void startPlay(AdData adData) {
                        sendCallBack(adData, "play");
                        UnityNative.OnEvent("ad_play", eventJSON.toString());
                    }
                });
            } else if ("full_video".equals(info.optString(AD_TYPE))) {
                ADFullManager.getInstance(this).showFullVideo(adData, new MainH5Activity.OnAdShowListner() {
                    @Override
                    public void reward(boolean isReward, AdData adData) {
                        sendCallBack(adData, "over");
                    }

                    @Override
                    public void error(String msg, AdData adData) {
                        sendCallBack(adData, "error");
                        UnityNative.OnEvent("ad_error", eventJSON.toString());
                    }

                    @Override
                    public void startPlay(AdData adData) {
                        sendCallBack(adData, "play");
                        UnityNative.OnEvent("ad_play", eventJSON.toString());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCallBack(adData, "error");
        }
    }

    public void sendCallBack(AdData adData, String action) {
        // Builds {ad_id, ad_type, action} and inserts the JSON text directly as the script
        // argument. An id "7" with type "reward_video" and action "play" becomes
        // window._handleMessageFromNative({"ad_id":"7","ad_type":"reward_video","action":"play"}).
        final JSONObject message = new JSONObject();
        try {
            message.put(ID, adData.getId());
            message.put(AD_TYPE, adData.getType());
            message.put(KEY_ACTION, action);
            String script = String.format("window._handleMessageFromNative(%s)", message.toString());
            evaluateJavascript(script);
            Log.e("ad_store", message.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void evaluateJavascript(String script) {
        // Uses evaluateJavascript on KitKat and later, with no result callback; older versions run
        // the same script through a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mWebView.evaluateJavascript(script, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mWebView.loadUrl("javascript:" + script);
        }
    }

    //发送用户信息
    public String buildUserInfo() {
        // Combines the "udid" preference, which is an empty string if it was never stored, with
        // device identifiers from UnityNative into one JSON string tagged with action
        // "get_userinfo". Returns null if any step throws.
        JSONObject jsonObject = new JSONObject();
        try {
            SharedPreferences sp = getSharedPreferences("russiablock_common", MODE_PRIVATE);
            String udid = sp.getString("udid", "");
            jsonObject.put("udid", udid);
            jsonObject.put("mobileInfo", UnityNative.GetDeviceInfo());
            jsonObject.put("ab", UnityNative.GetUAParam());
            jsonObject.put("flag", UnityNative.GetRandomId());
            jsonObject.put("android_id", UnityNative.GetAndroidId());
            jsonObject.put("imei", UnityNative.GetImei());
            jsonObject.put(KEY_ACTION, "get_userinfo");
            Log.e("ad_store", "sendUserInfo==" + jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String getUserInfo() {
        // Runs on the bridge thread and hands its string straight back to the calling script;
        // unlike showAd, nothing is posted.
        return buildUserInfo();
    }

    @JavascriptInterface
    public void goBack() {
        // Closes the whole activity. The hardware back key in onKeyDown steps back through the
        // WebView history instead.
        if (mainThread != null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainThread != null) {
            // Dropping pending runnables keeps a queued showAdByJS or finish from running after
            // destruction.
            mainThread.removeCallbacksAndMessages(null);
            mainThread = null;
        }
    }

    /**
     * Bridge published as "xman". It returns the phone id captured when it was created and the
     * device info string; log discards its argument.
     */
    public static class ValreRaJsInterface {

        private String phoneId;

        public ValreRaJsInterface(String phoneId) {
            this.phoneId = phoneId;
        }

        @JavascriptInterface
        public String getPhoneId() {
            return phoneId;
        }

        @JavascriptInterface
        public String getMobileInfo() {
            return UnityNative.GetDeviceInfo();
        }

        @JavascriptInterface
        public void log(String text) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //是否触发按键为back键或者返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null) {
            //表示按返回键时的操作
            if (mWebView.canGoBack()) {
                //后退
                mWebView.goBack();
                //已处理
                return true;
            }
        }
        // Back steps through the WebView history first; only when there is no page to go back to
        // does default Activity handling run.
        return super.onKeyDown(keyCode, event);
    }
}
