package com.valrera.android.russiablock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrera.android.eliminate.R;
import com.valrera.android.russiablock.dialog.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: MainH5Activity through create / start / resume,
 * then prints what the screen shows. Run: mvn -q test -Dtest=Launcher (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        MainH5Activity activity = Robolectric.buildActivity(MainH5Activity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.web_main);
        System.out.println("web_main loads: " + shadowOf((WebView) x5.getView()).getLastLoadedUrl());
        System.out.println("tv_yinsi: " + ((TextView) activity.findViewById(R.id.tv_yinsi)).getText());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        System.out.println("privacy dialog showing: " + dialog.getDialog().isShowing());
        for (int id : new int[] {R.id.tv_protect_content, R.id.tv_info_protect_refuse, R.id.tv_info_protect_confirm}) {
            System.out.println("  " + ((TextView) dialog.getDialog().findViewById(id)).getText());
        }
    }
}
