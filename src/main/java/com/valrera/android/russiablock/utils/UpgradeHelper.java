package com.valrera.android.russiablock.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrera.android.eliminate.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新检查: 读取更新地址上的最新版本信息 {versionCode, downloadUrl, content},
 * 有新版本时在前台页面弹出更新对话框
 */
public class UpgradeHelper implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ad_store";
    private static final UpgradeHelper INSTANCE = new UpgradeHelper();
    private Context context;
    private WeakReference<Activity> frontActivity = new WeakReference<>(null);

    public static UpgradeHelper getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void checkUpdateDialogShow() {
        final Context context = this.context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = context.getSharedPreferences("russiablock_common", Context.MODE_PRIVATE)
                            .getString("update_url", context.getString(R.string.update_url));
                    final JSONObject info = new JSONObject(read(url));
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (info.getInt("versionCode") <= installed) {
                        Log.e(TAG, "no new version: " + info);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(info.optString("downloadUrl"), info.optString("content"));
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "update check failed: " + e);
                }
            }
        }).start();
    }

    private static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void showDialog(final String downloadUrl, String content) {
        final Activity activity = frontActivity.get();
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "no activity for the update dialog");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(content)
                .setPositiveButton(R.string.update_confirm, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))))
                .setNegativeButton(R.string.update_cancel, null)
                .show();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        frontActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
