package com.valrera.android.russiablock;

import static com.valrera.android.russiablock.MainH5ActivityTest.logged;
import static com.valrera.android.russiablock.MainH5ActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
    private HttpServer server;

    /** Serves the given version information on this machine and points the app's update address at it. */
    private void serve(byte[] versionJson) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            exchange.sendResponseHeaders(200, versionJson.length);
            exchange.getResponseBody().write(versionJson);
            exchange.close();
        });
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("russiablock_common", Context.MODE_PRIVATE).edit()
                .putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json")
                .commit();
    }

    private static void waitForLog(String text) throws Exception {
        for (int i = 0; i < 500 && !logged(text); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void newerVersionShowsUpdateDialogThatOpensDownload() throws Exception {
        serve(Files.readAllBytes(Paths.get("stubs/update/version.json")));
        MainH5Activity activity = start();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本：修复已知问题", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8089/app-release.apk", intent.getDataString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        serve("{\"versionCode\":1,\"downloadUrl\":\"http://127.0.0.1/a.apk\",\"content\":\"x\"}".getBytes("UTF-8"));
        start();
        waitForLog("no new version");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
