/*
 * Wraps a dialog's inflated root view and caches child lookups by id in a SparseArray, so repeated
 * getView calls search the hierarchy only once per id. Every setter helper goes through getView.
 */
package com.valrera.android.russiablock.dialog;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * view holder for dialog
 */
public class ViewHolder {

    /**
     * An id that is not found is cached as null, and the next getView searches the hierarchy
     * again.
     */
    private SparseArray<View> views;
    private View convertView;

    private ViewHolder(View view) {
        this.convertView = view;
        views = new SparseArray<>();
    }

    public static ViewHolder create(View view) {
        return new ViewHolder(view);
    }

    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // An unchecked cast: if the caller's target type does not match the view, a
        // ClassCastException is thrown at the assignment.
        return (T) view;
    }

    public View getConvertView() {
        return convertView;
    }

    public void setText(int textViewId, String text) {
        TextView textView = getView(textViewId);
        textView.setText(text);
    }

    public void setText(int textViewId, int textId) {
        TextView textView = getView(textViewId);
        textView.setText(textId);
    }

    public void setTextColor(int textViewId, int colorId) {
        TextView textView = getView(textViewId);
        // The value goes straight to setTextColor, so it must be an ARGB colour, not a resource
        // id; the same holds for setBackgroundColor.
        textView.setTextColor(colorId);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
    }

    public void setBackgroundResource(int layoutId, int resId) {
        View view = getView(layoutId);
        view.setBackgroundResource(resId);
    }

    public void setBackgroundColor(int layoutId, int colorId) {
        View view = getView(layoutId);
        view.setBackgroundColor(colorId);
    }

    public void addView(int layoutId, View childView) {
        // Ignores a null child and also a target view that is not a ViewGroup.
        if (childView != null) {
            View layout = getView(layoutId);
            if (layout instanceof ViewGroup) {
                ((ViewGroup) layout).addView(childView);
            }
        }
    }
}
