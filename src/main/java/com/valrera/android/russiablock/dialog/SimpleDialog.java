/*
 * A concrete dialog configured entirely through setters: the theme and layout id go into the
 * base-class fields, and a ViewConverter callback fills in the views. The converter is saved as a
 * Parcelable, and after recreation CREATOR returns a converter that only dismisses the dialog.
 * onDestroyView runs the destroy hook, calls release and drops the converter.
 */
package com.valrera.android.russiablock.dialog;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

/**
 * 简单对话框,通过ViewConverter设置布局内容
 */
public class SimpleDialog extends DialogFragment {

    private ViewConverter viewConverter;

    public static SimpleDialog init() {
        // setLayoutId must be called before showing, because initLayoutId returns the field and
        // inflating layout id 0 throws.
        return new SimpleDialog();
    }

    @Override
    public int initTheme() {
        return theme;
    }

    @Override
    public int initLayoutId() {
        return layoutId;
    }

    @Override
    public void convertView(ViewHolder holder, DialogFragment dialog) {
        if (viewConverter != null) {
            viewConverter.convertView(holder, dialog);
        }
    }

    public SimpleDialog setTheme(@StyleRes int theme) {
        this.theme = theme;
        return this;
    }

    public SimpleDialog setLayoutId(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    /**
     * 设置自定义控件回调
     */
    public SimpleDialog setViewConverter(ViewConverter converter) {
        this.viewConverter = converter;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            viewConverter = savedInstanceState.getParcelable("listener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ViewConverter writes no data, so only the CREATOR's dismissing converter comes back from
        // this bundle entry.
        outState.putParcelable("listener", viewConverter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroy();
        release();
        viewConverter = null;
    }

    protected void initial() {
    }

    protected void destroy() {
    }
}
