/*
 * Describes one list entry with a type, title, url, shared preference name and enabled flag, and
 * passes it through a Parcel.
 */
package com.alrenix.mobileapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MoreItem implements Parcelable {

    public static final int    TYPE_URL             = 0;
    public static final int    TYPE_SWITCH          = 1;
    public static final int    TYPE_ACTION          = 2;
    public static final int    TYPE_ACTION_NEGATIVE = 3;

    /**
     * Final, so it is set once in either constructor; nothing checks that it is one of the four
     * TYPE_ values.
     */
    public final int           type;
    public String              title;
    public String              url;
    public String              sharedPrefName;
    public boolean             enabled;

    public MoreItem(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(url);
        // The boolean is stored as one byte, 1 for true and 0 for false, and any non-zero byte is
        // read back as true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(sharedPrefName);
    }

    public static final Creator<MoreItem> CREATOR = new Creator<MoreItem>() {
        @Override
        public MoreItem createFromParcel(Parcel in) {
            return new MoreItem(in);
        }

        @Override
        public MoreItem[] newArray(int size) {
            return new MoreItem[size];
        }
    };

    /**
     * Reads in the exact write order: title, type, url, enabled, sharedPrefName; changing one side
     * alone shifts every later field.
     */
    public MoreItem(Parcel in) {
        title = in.readString();
        type = in.readInt();
        url = in.readString();
        enabled = in.readByte() != 0;
        sharedPrefName = in.readString();
    }

}
