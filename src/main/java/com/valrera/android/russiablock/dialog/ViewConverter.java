/*
 * Callback base class that fills a dialog's views. It is Parcelable only so it can go into the
 * saved state bundle. Nothing is written, so parceling loses the subclass and its state, and
 * createFromParcel returns an anonymous converter whose convertView just dismisses the dialog. A
 * recreated SimpleDialog therefore closes instead of showing unfilled views.
 */
package com.valrera.android.russiablock.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义view操作抽象类
 */
public abstract class ViewConverter implements Parcelable {

    public ViewConverter() {
    }

    protected abstract void convertView(ViewHolder holder, DialogFragment dialog);

    protected ViewConverter(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ViewConverter> CREATOR = new Creator<ViewConverter>() {
        @Override
        public ViewConverter createFromParcel(Parcel source) {
            return new ViewConverter(source) {
                @Override
                protected void convertView(ViewHolder holder, DialogFragment dialog) {
                    // Uses the state-loss variant because this can run during restoration.
                    dialog.dismissAllowingStateLoss();
                }
            };
        }

        @Override
        public ViewConverter[] newArray(int size) {
            return new ViewConverter[size];
        }
    };
}
