/*
 * Phone data that Gson maps to and from the API and that Android can pass as a Parcelable. CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package com.alrenix.mobileapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserPhone extends BaseObject {

    @SerializedName("msisdn")
    public String msisdn;

    @SerializedName("lang")
    public String lang;

    @SerializedName("code")
    public String code;

    @SerializedName("inapp_token")
    public String inAppToken;

    public static final Parcelable.Creator<UserPhone> CREATOR
        = new Parcelable.Creator<UserPhone>() {
        public UserPhone createFromParcel(Parcel in) {
            return new UserPhone(in);
        }

        public UserPhone[] newArray(int size) {
            return new UserPhone[size];
        }
    };

    public UserPhone() {
    }

    /**
     * Writes the four strings in a fixed order, and the Parcel constructor reads them back in that
     * same order, so any field added or moved must change in both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.msisdn);
        dest.writeString(this.lang);
        dest.writeString(this.code);
        dest.writeString(this.inAppToken);
    }

    public UserPhone(Parcel in) {
        super(in);
        this.msisdn = in.readString();
        this.lang = in.readString();
        this.code = in.readString();
        this.inAppToken = in.readString();
    }
}
