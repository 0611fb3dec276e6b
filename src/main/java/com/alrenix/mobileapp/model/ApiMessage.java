/*
 * Gson model of a server message, with a numeric code, the text, a severity level and a display
 * type.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ApiMessage {

    /**
     * level and type arrive as plain strings, so compare them with equals against these constants;
     * unknown values are kept unchanged.
     */
    public static final String LEVEL_INFO = "info";
    public static final String LEVEL_WARNING = "warning";
    public static final String LEVEL_ERROR = "error";

    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_DIALOG = "dialog";

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("level")
    public String level;

    @SerializedName("type")
    public String type;

    public int getCode() {
        return code;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

}
