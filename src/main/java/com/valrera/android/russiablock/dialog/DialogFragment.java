/*
 * Base class for dialogs built on the support-library DialogFragment. Subclasses supply a layout
 * through initLayoutId and fill it in convertView, while chained setters record window options:
 * size, margin, dim, gravity, animation, soft input, cancel and back-key behaviour. initParams
 * applies these options to the dialog window in onStart, and they are saved to and restored from
 * the instance state bundle so they survive recreation. Setters called after onStart take effect
 * only the next time onStart runs. A static list of weakly held LifecycleObservers hears about the
 * show and dismiss of every instance.
 */
package com.valrera.android.russiablock.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.valrera.android.eliminate.R;
import com.valrera.android.russiablock.utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * dialog基类
 */
public abstract class DialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Shared by every dialog instance. Weak references keep registration from holding observers
     * alive, and cleared entries are pruned during removal and notification.
     */
    private static ArrayList<WeakReference<LifecycleObserver>> sLifecycleObservers = new ArrayList<>();

    private float dimAmount = 0.5f;
    /**
     * Width: 0 means screen width minus the margin on both sides, -1 wraps content, -2 fills, and
     * any other value is converted from dp. Height: 0 wraps, -2 fills, and any other value,
     * including -1, is converted from dp.
     */
    private int width;
    private int height;
    /**
     * Left and right margin in dp, used only when width is 0.
     */
    private int margin;
    private boolean showBottom;
    private boolean outCancel = true;
    /**
     * When true, the first back key press also finishes the host activity; see initParams.
     */
    private boolean activityFinish;
    @StyleRes
    protected int theme = R.style.Theme_Dialog;
    private int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    @StyleRes
    private int animStyle;
    @LayoutRes
    protected int layoutId;
    private OnDismissListener dismissListener;
    /**
     * Starts true. show and showByTag set it to false; onDismiss or setDismissed set it back to
     * true.
     */
    private boolean dismissed = true;
    private OnBackgroundListener backgroundListener;
    private OnForegroundListener foregroundListener;

    private static final String MARGIN = "margin";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String DIM = "dim_amount";
    private static final String BOTTOM = "show_bottom";
    private static final String CANCEL = "out_cancel";
    private static final String FINISH = "activity_finish";
    private static final String SOFTINPUT = "soft_input";
    private static final String THEME = "theme";
    private static final String ANIM = "anim_style";
    private static final String LAYOUT = "layout_id";

    public static void addLifecycleObserver(LifecycleObserver observer) {
        // Duplicates are not checked, so an observer added twice is notified twice per event.
        sLifecycleObservers.add(new WeakReference<>(observer));
    }

    public static void removeLifecycleObserver(LifecycleObserver observer) {
        // A single pass removes every entry for this observer along with any cleared ones;
        // iterator.remove avoids a ConcurrentModificationException.
        Iterator<WeakReference<LifecycleObserver>> iterator = sLifecycleObservers.iterator();
        while (iterator.hasNext()) {
            WeakReference<LifecycleObserver> weakRef = iterator.next();
            if (weakRef.get() == null || weakRef.get() == observer) {
                iterator.remove();
            }
        }
    }

    /**
     * if you need to change theme,you must override this method return your theme id.
     */
    public int initTheme() {
        // onCreate passes this value to setStyle, so a subclass override or SimpleDialog.setTheme
        // must provide the theme before the fragment is created.
        return theme;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, initTheme());
        // Restores every option under the keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            margin = savedInstanceState.getInt(MARGIN);
            width = savedInstanceState.getInt(WIDTH);
            height = savedInstanceState.getInt(HEIGHT);
            dimAmount = savedInstanceState.getFloat(DIM);
            showBottom = savedInstanceState.getBoolean(BOTTOM);
            outCancel = savedInstanceState.getBoolean(CANCEL);
            activityFinish = savedInstanceState.getBoolean(FINISH);
            softInputMode = savedInstanceState.getInt(SOFTINPUT);
            theme = savedInstanceState.getInt(THEME);
            animStyle = savedInstanceState.getInt(ANIM);
            layoutId = savedInstanceState.getInt(LAYOUT);
        }
    }

    /**
     * 得到布局id,可以根据不用的dialog通知提供不同的布局id
     *
     * @return 布局id
     */
    public abstract int initLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout id is asked of the subclass each time a view is created, and that value is
        // the one saved later.
        layoutId = initLayoutId();
        View view = inflater.inflate(layoutId, container, false);
        // convert view when dialog is setting parameters.
        convertView(ViewHolder.create(view), this);
        return view;
    }

    /**
     * common property settings, implemented by child.
     */
    public abstract void convertView(ViewHolder holder, DialogFragment dialog);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are told when the dialog window is actually shown, not when the fragment
        // transaction commits.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                notifyLifecycleObserversShow();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is configured on every start, because the dialog window exists only by this
        // point.
        initParams();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MARGIN, margin);
        outState.putInt(WIDTH, width);
        outState.putInt(HEIGHT, height);
        outState.putFloat(DIM, dimAmount);
        outState.putBoolean(BOTTOM, showBottom);
        outState.putBoolean(CANCEL, outCancel);
        outState.putBoolean(FINISH, activityFinish);
        outState.putInt(THEME, theme);
        outState.putInt(SOFTINPUT, softInputMode);
        outState.putInt(ANIM, animStyle);
        outState.putInt(LAYOUT, layoutId);
    }

    private void initParams() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            //change dim amount.
            params.dimAmount = dimAmount;
            //show dialog at bottom position.
            if (showBottom) {
                params.gravity = Gravity.BOTTOM;
            } else {
                params.gravity = Gravity.CENTER_HORIZONTAL;
            }
            if (width == 0) {
                // For example, if the margin converts to 60px on a 1080px-wide screen, the width
                // is 1080 - 2 * 60 = 960px.
                params.width = DensityUtils.getScreenWidth(getContext()) - 2 * (DensityUtils.dip2px(getContext(), margin));
            } else if (width == -1) {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (width == -2) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                params.width = DensityUtils.dip2px(getContext(), width);
            }
            if (height == 0) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (height == -2) {
                // Clears the decor padding so a full-height dialog can reach the window edges.
                window.getDecorView().setPadding(0, 0, 0, 0);
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                params.height = DensityUtils.dip2px(getContext(), height);
            }
            window.setWindowAnimations(animStyle);
            window.setSoftInputMode(softInputMode);
            window.setAttributes(params);
        }
        // setCancelable governs both the back key and outside touches, so false blocks both.
        setCancelable(outCancel);
        // Returns false so the dialog's own back handling still runs. A repeat count of 0 limits
        // the finish call to the first event of a press.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (activityFinish && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            return false;
        });
    }

    /**
     * 设置左右边距,单位 dp
     */
    public DialogFragment setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    /**
     * 设置软键盘模式
     */
    public DialogFragment setSoftInputMode(int softInputMode) {
        this.softInputMode = softInputMode;
        return this;
    }

    /**
     * 设置对话框宽度,单位 dp,0按左右边距计算,-1为包裹内容,-2为充满
     */
    public DialogFragment setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * 设置对话框高度,单位 dp,0为包裹内容,-2为充满
     */
    public DialogFragment setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * 设置灰度,取值范围:0-1之间,默认0.5f,1.0完全不透明,0.0完全透明(背景不会变灰)
     */
    public DialogFragment setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    /**
     * 设置是否底部显示
     *
     * @param showBottom 底部还是中间显示
     */
    public DialogFragment setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
        return this;
    }

    /**
     * 设置外部是否可以点击
     *
     * @param outCancel 可否取消
     */
    public DialogFragment setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        return this;
    }

    /**
     * 默认为false,当用户点击物理返回键dialog消失的同时退出当前的Activity
     *
     * @param activityFinish
     */
    public DialogFragment setActivityFinish(boolean activityFinish) {
        this.activityFinish = activityFinish;
        return this;
    }

    /**
     * 设置Dialog进入及退出动画
     */
    public DialogFragment setAnimStyle(@StyleRes int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    /**
     * 设置dialog dismiss监听器
     */
    public DialogFragment setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * 设置程序退到后台监听器
     */
    public DialogFragment setBackgroundListener(OnBackgroundListener listener) {
        this.backgroundListener = listener;
        return this;
    }

    /**
     * 设置程序回到前台监听器
     */
    public DialogFragment setForegroundListener(OnForegroundListener listener) {
        this.foregroundListener = listener;
        return this;
    }

    /**
     * 显示对话框
     */
    public DialogFragment show(FragmentManager manager) {
        // An instance that is already added is first removed with a separate synchronous commit
        // and then re-added. The tag comes from the current time in milliseconds.
        // commitAllowingStateLoss lets this run even after the host's state has been saved.
        FragmentTransaction transaction = manager.beginTransaction();
        if (isAdded()) {
            manager.beginTransaction().remove(this).commitNow();
        }
        String tag = String.valueOf(System.currentTimeMillis());
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        dismissed = false;
        return this;
    }

    /**
     * 根据tag显示dialog,如果该tag已存在则不操作直接返回
     */
    public DialogFragment showByTag(FragmentManager manager, String tag) {
        // If any fragment already holds this tag, nothing is shown and dismissed is left
        // unchanged. Removing a fragment that was never added is harmless, and the catch only
        // prints.
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            return this;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        try {
            transaction.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        dismissed = false;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (foregroundListener != null) {
            foregroundListener.onForeground();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (backgroundListener != null) {
            backgroundListener.onBackground();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener is called first and kept until release(). The background and
        // foreground listeners are cleared, so a reused instance needs them set again. Observers
        // are notified last.
        dismissed = true;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        backgroundListener = null;
        foregroundListener = null;
        super.onDismiss(dialog);
        notifyLifecycleObserversDismiss();
    }

    protected void release() {
        // SimpleDialog calls this from onDestroyView.
        dismissListener = null;
    }

    public void setDismissed() {
        dismissed = true;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    private void notifyLifecycleObserversShow() {
        // Prunes cleared entries and calls onShow on each live observer. An observer that adds or
        // removes itself during the callback changes the list mid-iteration and causes a
        // ConcurrentModificationException.
        Iterator<WeakReference<LifecycleObserver>> iterator = sLifecycleObservers.iterator();
        while (iterator.hasNext()) {
            WeakReference<LifecycleObserver> weakRef = iterator.next();
            if (weakRef == null || weakRef.get() == null) {
                iterator.remove();
                continue;
            } else if (weakRef.get() != null) {
                weakRef.get().onShow();
            }
        }
    }

    private void notifyLifecycleObserversDismiss() {
        Iterator<WeakReference<LifecycleObserver>> iterator = sLifecycleObservers.iterator();
        while (iterator.hasNext()) {
            WeakReference<LifecycleObserver> weakRef = iterator.next();
            if (weakRef == null || weakRef.get() == null) {
                iterator.remove();
                continue;
            } else if (weakRef.get() != null) {
                weakRef.get().onDismiss();
            }
        }
    }

    /**
     * Global hook that receives onShow and onDismiss from every DialogFragment instance.
     */
    public interface LifecycleObserver {
        void onShow();

        void onDismiss();
    }

}
