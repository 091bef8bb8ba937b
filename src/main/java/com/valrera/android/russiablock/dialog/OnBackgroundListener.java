package com.valrera.android.russiablock.dialog;

/**
 * 程序切换到后台运行
 */
public interface OnBackgroundListener {
    /**
     * 程序切换到后台运行
     */
    void onBackground();
}
