/*
 * Carries a payload string tagged with a mimetype and an encoding, read from JSON by Gson and
 * passed between components as a Parcelable; writeToParcel and the Parcel constructor handle the
 * three strings in the same order.
 */
package com.alrenix.mobileapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Dtbd extends BaseObject {

    @SerializedName("payload")
    public String payload;

    @SerializedName("mimetype")
    public String mimetype;

    @SerializedName("encoding")
    public String encoding;

    public String getEncoding() {
        return encoding;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * True only for the exact, case-sensitive pair application/cms with base64; a null mimetype or
     * encoding gives false.
     */
    public boolean isEncrypted() {
        return "application/cms".equals(mimetype) && "base64".equals(encoding);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payload);
        dest.writeString(mimetype);
        dest.writeString(encoding);
    }

    public static final Parcelable.Creator<Dtbd> CREATOR = new Parcelable.Creator<Dtbd>() {
        @Override
        public Dtbd createFromParcel(Parcel in) {
            return new Dtbd(in);
        }

        @Override
        public Dtbd[] newArray(int size) {
            return new Dtbd[size];
        }
    };

    public Dtbd(Parcel in) {
        super(in);
        payload = in.readString();
        mimetype = in.readString();
        encoding = in.readString();
    }

    /**
     * Leaves all three strings null until they are set; InfoMessage builds on this constructor.
     */
    public Dtbd() {

    }

}
