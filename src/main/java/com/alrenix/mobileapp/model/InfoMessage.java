/*
 * Extends the Dtbd payload with a message id, a user id and a creation time. newInstance builds
 * one from a string map, while writeToParcel and the Parcel constructor pass it between
 * components, each handling the Dtbd fields before this class's own three.
 */
package com.alrenix.mobileapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class InfoMessage extends Dtbd {

    @SerializedName("message_id")
    public String messageId;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("created_at")
    public long   createdAt;

    public long getCreatedAt() {
        return createdAt;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's strings are written first, so the Parcel constructor must call super(in)
        // before reading messageId, userId and createdAt.
        super.writeToParcel(dest, flags);
        dest.writeString(messageId);
        dest.writeString(userId);
        dest.writeLong(createdAt);
    }

    public static final Parcelable.Creator<InfoMessage> CREATOR = new Parcelable.Creator<InfoMessage>() {
        @Override
        public InfoMessage createFromParcel(Parcel in) {
            return new InfoMessage(in);
        }

        @Override
        public InfoMessage[] newArray(int size) {
            return new InfoMessage[size];
        }
    };

    /**
     * Any key missing from the map leaves the matching field null.
     */
    public static InfoMessage newInstance(Map<String, String> payload) {
        InfoMessage m = new InfoMessage();

        m.messageId = payload.get("message_id");
        m.userId = payload.get("user_id");
        m.payload = payload.get("payload");
        m.mimetype = payload.get("mimetype");
        m.encoding = payload.get("encoding");
        try {
            // A missing or non-numeric created_at makes parseLong throw; the exception is ignored
            // and createdAt stays 0.
            m.createdAt = Long.parseLong(payload.get("created_at"));
        } catch (Exception e) {}

        return m;
    }

    public InfoMessage(Parcel in) {
        super(in);
        messageId = in.readString();
        userId = in.readString();
        createdAt = in.readLong();
    }

    public InfoMessage() {
        super();
    }

}
