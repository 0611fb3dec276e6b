package com.alrenix.mobileapp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the models. Subclasses write and read all their fields themselves.
 */
public abstract class BaseObject implements Parcelable {

    public BaseObject() {
    }

    public BaseObject(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
