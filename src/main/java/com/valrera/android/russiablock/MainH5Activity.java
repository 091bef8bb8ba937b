/*
 * Hosts an HTML5 game inside a full-screen web view and bridges it to native ads, analytics and
 * storage. Page requests for the game's remote or short prefixes are rewritten to bundled asset
 * paths, and links outside the game are handed to the system. Page JavaScript calls the methods
 * exposed as "AdUtils" and "storage". Most "AdUtils" calls post their work to the main-looper
 * handler. Results, ad progress and lifecycle changes go back to the page through
 * window._handleMessageFromNative, as JSON carrying an "action" field. On first launch a consent
 * dialog is shown until the user confirms it.
 */
package com.valrera.android.russiablock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.valrera.android.eliminate.R;
import com.valrera.android.russiablock.bean.AdData;
import com.valrera.android.russiablock.dialog.DialogFragment;
import com.valrera.android.russiablock.dialog.SimpleDialog;
import com.valrera.android.russiablock.dialog.ViewConverter;
import com.valrera.android.russiablock.dialog.ViewHolder;
import com.valrera.android.russiablock.manager.ADFullManager;
import com.valrera.android.russiablock.manager.ADRewardManager;
import com.valrera.android.russiablock.utils.IDT;
import com.valrera.android.russiablock.utils.MimeTypeMapUtils;
import com.valrera.android.russiablock.utils.UnityNative;
import com.valrera.android.russiablock.utils.UpgradeHelper;

import java.io.InputStream;

import org.json.JSONObject;

public class MainH5Activity extends AppCompatActivity {
    /**
     * Start page, taken from the app's bundled assets and loaded at the end of init.
     */
    private String mIntentUrl = "file:///android_asset/H5/index.html";
    private SharedPreferences sharedPreferences;
    private WebView mWebView;
    /**
     * Stays 0 until the first onPageStarted, so onPageFinished reports a load time only after a
     * start has been recorded.
     */
    private long pageStart=0;
    /**
     * The keys for id, type and source that showAdByJS reads from the ad request JSON sent by the
     * page.
     */
    public static final String ID="ad_id";
    public static final String AD_TYPE="ad_type";
    public static final String AD_SOURCE = "ad_source";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h5_activity_webview);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        Log.e("ad_store","onCreate");
        // Must exist before init registers the bridge, because bridge calls post to it. Once
        // onDestroy nulls it, those calls do nothing.
        mainThread = new Handler(Looper.getMainLooper());
        // Runs before the consent check below, because init assigns sharedPreferences.
        init();
        TextView tvYinsi = findViewById(R.id.tv_yinsi);
        tvYinsi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvYinsi.getPaint().setAntiAlias(true);//抗锯齿
        tvYinsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the privacy policy page through the system's ACTION_VIEW handler.
                Intent intent= new Intent("android.intent.action.VIEW", Uri.parse("http://policy.example/privacy.html"));
                startActivity(intent);
            }
        });
        UpgradeHelper.getInstance().checkUpdateDialogShow();
        initConfig();
        // Only confirming stores this flag. Dismissing with the browse-only button does not, so
        // the dialog shows again on the next launch.
        if (!sharedPreferences.getBoolean("info_protect_agreed", false)) {
            showDialog();
        }
    }

    private void init() {
        mWebView = findViewById(R.id.web_main);
        sharedPreferences = getSharedPreferences("russiablock_common", MODE_PRIVATE);
        game_sp = getSharedPreferences("game_common", MODE_PRIVATE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("ad_store","shouldOverrideUrlLoading=="+url);
                if (isGamePageUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.startsWith("http://www.h5game.example/seaGame/")) {
                    url = url.replace("http://www.h5game.example/seaGame/", "file:///android_asset/H5/");
                }
                if (url.startsWith("http://.")) {
                    url = url.replace("http://.", "file:///android_asset/H5");
                }
                if (url.startsWith("file:///sea")) {
                    url = url.replace("file:///sea", "file:///android_asset/H5");
                }
                Log.e("ad_store", url);
                return MimeTypeMapUtils.requestToResource(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
                return super.shouldInterceptRequest(webView, webResourceRequest, bundle);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                ADRewardManager.getInstance(MainH5Activity.this).loadRewardAd(null);
                ADFullManager.getInstance(MainH5Activity.this).loadRewardAd(null);
                long pageEnd = System.currentTimeMillis();
                try {
                    if (pageStart!=0){
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("time",pageEnd-pageStart);
                        UnityNative.OnEventString("main_load_over",jsonObject.toString());
                        Log.e("ad_store", "use_time=" + (pageEnd - pageStart));
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                UnityNative.OnEvent("main_load");
                pageStart = System.currentTimeMillis();
                Log.e("ad_store", "url=" + url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsConfirm(webView, url, message, jsResult);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsAlert(webView, url, message, jsResult);
            }

            // These overrides are empty, so requests to show or hide a custom full-screen view are
            // not acted on.
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            }

            @Override
            public void onHideCustomView() {
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

            }
        });
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Exposes this activity's @JavascriptInterface methods to page scripts as "AdUtils", and a
        // Storage instance as "storage".
        mWebView.addJavascriptInterface(this, "AdUtils");
        mWebView.addJavascriptInterface(new Storage(), "storage");
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Handling only ACTION_DOWN keeps one press from acting twice, once on down and
                // once on up. Back steps through page history when possible. Otherwise false lets
                // the activity's onKeyDown receive the key.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次就行
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (mWebView.canGoBack()) {
                                mWebView.goBack();
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // Cache, database and geolocation data live in the app's private directories created by
        // getDir.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setAllowFileAccessFromFileURLs(true);
        if (null == mIntentUrl) {
            mWebView.loadUrl("");
        } else {
            mWebView.loadUrl(mIntentUrl);
        }
        // The cookie sync manager is created before getInstance is called on it.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Accepts any bundled asset URL plus the three prefixes that shouldInterceptRequest rewrites;
     * null gives false.
     */
    private static boolean isGamePageUrl(String url) {
        return url != null
                && (url.startsWith("file:///android_asset/")
                || url.startsWith("http://www.h5game.example/seaGame/")
                || url.startsWith("http://.")
                || url.startsWith("file:///sea"));
    }

    /**
     * A key/value store for page scripts, backed by the "game_common" preferences. A missing key
     * reads as "", and writes use commit, so they reach disk before the call returns.
     */
    class Storage {
        @JavascriptInterface
        public String getItem(String key) {
            return game_sp.getString(key, "");
        }

        @JavascriptInterface
        public void setItem(String key, String value) {
            game_sp.edit().putString(key, value).commit();
        }

        @JavascriptInterface
        public void removeItem(String key) {
            game_sp.edit().remove(key).commit();
        }
    }

    @JavascriptInterface
    public void getUserInfo() {

        if (mainThread != null) {
            mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendUserInfo();
                }
            }, 1);
        }

    }

    @JavascriptInterface
    public void sendEvent(final String eventName, final String body) {
        if (mainThread != null) {
            mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UnityNative.OnEventString(eventName, body);
                }
            }, 1);
        }
    }

    @JavascriptInterface
    public void sendEvent(final String eventName) {
        if (mainThread != null) {
            mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UnityNative.OnEvent(eventName);
                }
            }, 1);
        }
    }


    /**
     * Reads a whole asset as UTF-8 text, sizing the buffer from available(). Any exception is
     * printed, and null is returned.
     */
    public String getFromAssets(String filename) {
        try {
            InputStream in = this.getAssets().open(filename);
            // 获取文件的字节数
            int lenght = in.available();
            // 创建byte数组
            byte[] buffer = new byte[lenght];
            // 将文件中的数据读到byte数组中
            in.read(buffer);
            in.close();
            String result = new String(buffer, "UTF-8");
            Log.e("ad_store","text=="+result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public int getStatusBarHeight() {
        return 0;
    }

    public void initConfig() {
    }
    @JavascriptInterface
    public void startH5(final String action) {
        if (mainThread != null) {
            mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("withDraw".equals(action)) {
                        UnityNative.WithDraw(sharedPreferences.getString("udid", ""));
                    } else if ("start_fh".equals(action)) {
                        UnityNative.StartFH(sharedPreferences.getString("udid", ""));
                    } else if ("to_rob".equals(action)) {
                        UnityNative.startRob(sharedPreferences.getString("udid", ""));
                    }
                }
            }, 1);
        }

    }

    @JavascriptInterface
    public void showAd(final String json) {
        if (mainThread != null) {
            mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAdByJS(json);
                }
            }, 1);
        }
    }

    /**
     * Missing keys become "" through optString. "ad_show" is logged before the type check, so even
     * unrecognised types are counted, though only "reward_video" and "full_video" reach an ad
     * manager. A parse failure sends an "error" callback with whatever fields were set. Example
     * input: {"ad_id":"a1","ad_type":"reward_video","ad_source":"s1"}.
     */
    private void showAdByJS(String json) {
        AdData adData=new AdData();
        try {
            JSONObject jsonObject=new JSONObject(json);
            adData.setId(jsonObject.optString(ID));
            adData.setType(jsonObject.optString(AD_TYPE));
            adData.setSource(jsonObject.optString(AD_SOURCE));
            JSONObject jsonEvent=new JSONObject();
            jsonEvent.put("source",adData.getSource());
            jsonEvent.put("ad_type",adData.getType());
            UnityNative.OnEventString("ad_show",jsonEvent.toString());
            if ("reward_video".equals(jsonObject.optString(AD_TYPE))) {
                // Each listener turns ad progress into page callbacks: error gives "error",
                // startPlay gives "play" plus an "onPause" message to the page, and reward gives
                // "over" whether or not isWatchEnd is true.
                ADRewardManager.getInstance(MainH5Activity.this).showRewardedVideo(adData, new OnAdShowListner() {
                    @Override
                    public void error(String msg,AdData data) {
                        sendCallBack(data,"error");
                        UnityNative.OnEventString("ad_error",jsonEvent.toString());
                    }

                    @Override
                    public void startPlay(AdData data) {
                        sendCallBack(data,"play");
                        sendLife("onPause");
                        UnityNative.OnEventString("ad_play",jsonEvent.toString());
                    }

                    @Override
                    public void reward(boolean isWatchEnd,AdData data) {
                        sendCallBack(data,"over");
                    }
                });
            } else if ("full_video".equals(jsonObject.optString(AD_TYPE))) {
                ADFullManager.getInstance(MainH5Activity.this).showFullVideo(adData, new OnAdShowListner() {
                    @Override
                    public void error(String msg,AdData data) {
                        sendCallBack(data,"error");
                        UnityNative.OnEventString("ad_error",jsonEvent.toString());
                    }

                    @Override
                    public void startPlay(AdData data) {
                        sendCallBack(data,"play");
                        sendLife("onPause");
                        UnityNative.OnEventString("ad_play",jsonEvent.toString());
                    }

                    @Override
                    public void reward(boolean isWatchEnd,AdData data) {
                        sendCallBack(data,"over");
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            sendCallBack(adData,"error");
        }
    }

    /**
     * Gathers the stored "udid" and the device identifiers from UnityNative and IDT into one
     * "get_userinfo" message. Any failure while building it is printed, and nothing is sent.
     */
    public void sendUserInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("udid", getSharedPreferences("russiablock_common", MODE_PRIVATE).getString("udid", ""));
            json.put("mobileInfo", UnityNative.GetDeviceInfo());
            json.put("ab", UnityNative.GetUAParam());
            json.put("flag", UnityNative.GetRandomId());
            json.put("android_id", UnityNative.GetAndroidId());
            json.put("imei",UnityNative.GetImei());
            json.put("action", "get_userinfo");
            json.put("oaid", IDT.getDeviceID(this));
            evaluateJavascript(String.format("window._handleMessageFromNative(%s)", json.toString()));
            Log.e("ad_store","sendUserInfo=="+json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a bare lifecycle message such as {"action":"onResume"}. It runs in the caller's thread
     * without posting, unlike sendCallBack.
     */
    private void sendLife(String method) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", method);
            evaluateJavascript(String.format("window._handleMessageFromNative(%s)", json.toString()));
            Log.e("ad_store",json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON is built at once, but delivery is posted to the main looper. Once mainThread is
     * null nothing reaches the page, though the message is still logged. Example message:
     * {"ad_id":"a1","ad_type":"full_video","action":"over"}.
     */
    public void sendCallBack(final AdData adData, String action) {
        final JSONObject json = new JSONObject();
        try {
            json.put("ad_id", adData.getId());
            json.put("ad_type",adData.getType());
            json.put("action", action);
            if (mainThread != null) {
                mainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript(String.format("window._handleMessageFromNative(%s)", json.toString()));
                    }
                }, 1);
            }
            Log.e("ad_store",json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in onCreate and set back to null in onDestroy.
     */
    private Handler mainThread;
    /**
     * Backs the "storage" bridge, kept apart from the "russiablock_common" preferences.
     */
    private SharedPreferences game_sp;

    /**
     * On API 19 and above the script runs with its result ignored; below that it is loaded as a
     * "javascript:" URL. After onDestroy the null web view makes this do nothing.
     */
    private void evaluateJavascript(String jscode) {
        // 如果要兼容android 4.4以前的版本就需要检查webview的版本。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (mWebView != null) {
                    mWebView.evaluateJavascript(jscode, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mWebView != null) {
                mWebView.loadUrl("javascript:" + jscode);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ad_store","onResume");
        if (mWebView != null) {
            mWebView.onResume();
        }
        sendLife("onResume");
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendLife("onPause");
        Log.e("ad_store","onPause");
        if (mWebView != null) {
            mWebView.onPause();
        }
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (mainThread != null) {
            mainThread.removeCallbacksAndMessages(null);
            mainThread = null;
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        onResume();
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Callbacks the ad managers use to report progress; showAdByJS turns each into a page
     * callback.
     */
    public interface OnAdShowListner{
        void reward(boolean isWatchEnd,AdData data);
        void error(String msg,AdData data);
        void startPlay(AdData data);
    }

    //返回键监控
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and steps back in page history, so the default back
        // handling is never reached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the consent dialog, which touches outside it cannot close. Confirm stores
     * "info_protect_agreed" before dismissing, while the browse-only button just dismisses.
     */
    private void showDialog() {
        SimpleDialog.init()
                .setLayoutId(R.layout.dialog_info_protect)
                .setViewConverter(new ViewConverter() {
                    @Override
                    protected void convertView(ViewHolder holder, final DialogFragment fragment) {
                        TextView textView = holder.getView(R.id.tv_protect_content);
                        textView.setText(getClickableSpan(getString(R.string.dialog_info_protect_content)));
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.getView(R.id.tv_info_protect_confirm).setOnClickListener(v -> {
                            sharedPreferences.edit().putBoolean("info_protect_agreed", true).commit();
                            fragment.dismissAllowingStateLoss();
                        });
                        TextView refuse = holder.getView(R.id.tv_info_protect_refuse);
                        refuse.setText("仅浏览");
                        refuse.setOnClickListener(v -> {
                            fragment.dismissAllowingStateLoss();
                        });
                    }
                })
                .setWidth(305)
                .setShowBottom(false)
                .setAnimStyle(R.style.AntiAddiction_Dialog)
                .setDimAmount(.3f)
                .setOutCancel(false)
                .show(getSupportFragmentManager());
    }

    /**
     * Makes the six characters from the first "《" clickable, opening the privacy page. For
     * "请阅读《隐私政策》", the span covers exactly "《隐私政策》". The text must contain "《" with at least five
     * characters after it.
     */
    private SpannableString getClickableSpan(String sourceText) {
        //隐私协议
        View.OnClickListener listener = v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy.html")));
        SpannableString spannableString = new SpannableString(sourceText);
        int index = sourceText.indexOf("《");
        spannableString.setSpan(new Clickable(listener), index, index + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Draws the span's text in a fixed blue with no underline and passes clicks to the given
     * listener.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(@NonNull View view) {
            mListener.onClick(view);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(Color.parseColor("#4399FC"));
            ds.setUnderlineText(false);
        }
    }
}
