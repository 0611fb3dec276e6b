/*
 * Gson model for a message list reply. The list starts empty, so a reply without "messages" gives
 * an empty list rather than null.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseInfoMessages {
    @SerializedName("messages")
    public List<InfoMessage> messages = new ArrayList<>();

    public List<InfoMessage> getMessages() {
        return messages;
    }
}
