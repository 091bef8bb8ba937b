package com.valrera.android.russiablock.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.IOException;

public class MimeTypeMapUtils {
    private static final String ASSET_PATH = "/android_asset/";
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * file:///android_asset/ 地址从 assets 读取, 其他地址或没有的文件返回 null 由 WebView 自己加载
     */
    public static WebResourceResponse requestToResource(String url) {
        if (sContext == null || url == null || !url.startsWith("file://" + ASSET_PATH)) {
            return null;
        }
        String path = Uri.parse(url).getPath().substring(ASSET_PATH.length());
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            return new WebResourceResponse(mimeType, "UTF-8", sContext.getAssets().open(path));
        } catch (IOException e) {
            Log.e("ad_store", "no asset " + path);
            return null;
        }
    }
}
