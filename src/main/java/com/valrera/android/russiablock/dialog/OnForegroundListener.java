package com.valrera.android.russiablock.dialog;

/**
 * 程序后台回到前台运行
 */
public interface OnForegroundListener {
    /**
     * 程序回到前台运行
     */
    void onForeground();
}
