package com.valrera.android.russiablock.dialog;

/**
 * 对话框消失监听
 */
public interface OnDismissListener {
    /**
     * 对话框消失
     */
    void onDismiss();
}
