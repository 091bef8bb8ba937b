/*
 * Checks the dialog-fragment builder and its helpers under Robolectric, hosted in
 * `MainH5Activity`. Every test builds a dialog the same way through `dialog()`. The dialog's
 * listeners and a static lifecycle observer all append to one shared `calls` list, so a single
 * string comparison checks both which events fired and their order. Other tests confirm that
 * showing twice, by instance or by tag, leaves one fragment in the manager, and that
 * `ViewHolder.addView` places a child in the view found by id.
 */
package com.valrera.android.russiablock.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrera.android.eliminate.R;
import com.valrera.android.russiablock.MainH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentTest {
    /**
     * Records listener and observer events in the order they fire; JUnit makes a new test instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Sets a fixed layout, a converter that rewrites the content text, a width of 305 and three
     * listeners that log into `calls`.
     */
    private SimpleDialog dialog() {
        return (SimpleDialog) SimpleDialog.init()
                .setLayoutId(R.layout.dialog_info_protect)
                .setViewConverter(new ViewConverter() {
                    @Override
                    protected void convertView(ViewHolder holder, DialogFragment dialog) {
                        holder.setText(R.id.tv_protect_content, "converted");
                    }
                })
                .setWidth(305)
                .setDismissListener(() -> calls.add("dismiss"))
                .setBackgroundListener(() -> calls.add("background"))
                .setForegroundListener(() -> calls.add("foreground"));
    }

    @Test
    public void showSizesConvertsAndNotifies() {
        ActivityController<MainH5Activity> controller = Robolectric.buildActivity(MainH5Activity.class).setup();
        DialogFragment.LifecycleObserver observer = new DialogFragment.LifecycleObserver() {
            @Override
            public void onShow() {
                calls.add("show");
            }

            @Override
            public void onDismiss() {
                calls.add("observer dismiss");
            }
        };
        // The observer is registered through a static method rather than on this dialog, and it is
        // removed again before the assertion.
        DialogFragment.addLifecycleObserver(observer);
        SimpleDialog dialog = dialog();
        dialog.show(controller.get().getSupportFragmentManager());
        // Idling the main looper lets the pending fragment transaction commit, so the dialog is
        // created and shown before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.getDialog().isShowing());
        TextView content = dialog.getDialog().findViewById(R.id.tv_protect_content);
        assertEquals("converted", content.getText().toString());
        float density = controller.get().getResources().getDisplayMetrics().density;
        // The width of 305 is read as dp and rounded to pixels: at density 1.5, 305 × 1.5 + 0.5 =
        // 458.0, which gives 458 px; at density 2, 610.5 truncates to 610 px.
        assertEquals((int) (305 * density + 0.5f), dialog.getDialog().getWindow().getAttributes().width);

        // The pause and resume cycle should add one background event followed by one foreground
        // event between the show and the dismiss.
        controller.pause().resume();
        dialog.dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment.removeLifecycleObserver(observer);
        // The expected order puts the first foreground before show, and the dialog's own dismiss
        // listener before the observer's dismiss.
        assertEquals("[foreground, show, background, foreground, dismiss, observer dismiss]", calls.toString());
    }

    @Test
    public void showAgainWhileAddedShowsItOnce() {
        FragmentManager manager = Robolectric.buildActivity(MainH5Activity.class).setup().get()
                .getSupportFragmentManager();
        SimpleDialog dialog = dialog();
        dialog.show(manager);
        shadowOf(Looper.getMainLooper()).idle();
        // A second `show` on a dialog that is already added must neither add a second copy nor
        // hide the first.
        dialog.show(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        // `frequency` counts instance matches, so a duplicate add of the same fragment would give
        // 2.
        assertEquals(1, Collections.frequency(manager.getFragments(), dialog));
    }

    @Test
    public void addViewPutsChildInTheContainer() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        // The container reuses a layout id only so that `addView` has an id to look up inside a
        // plain `FrameLayout`.
        container.setId(R.id.tv_protect_content);
        root.addView(container);
        TextView child = new TextView(RuntimeEnvironment.getApplication());
        ViewHolder.create(root).addView(R.id.tv_protect_content, child);
        assertSame(container, child.getParent());
    }

    @Test
    public void showByTagShowsOneTagOnce() {
        FragmentManager manager = Robolectric.buildActivity(MainH5Activity.class).setup().get()
                .getSupportFragmentManager();
        dialog().showByTag(manager, "tag");
        shadowOf(Looper.getMainLooper()).idle();
        // This is a new dialog instance with the same tag, so only the tag can stop it from being
        // added a second time.
        dialog().showByTag(manager, "tag");
        shadowOf(Looper.getMainLooper()).idle();

        int tagged = 0;
        // Counts fragments by tag instead of by instance, because the two dialogs are different
        // objects.
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            tagged += "tag".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, tagged);
    }
}
