/*
 * Reads a server error body into a code, message and detail, and renders them as text;
 * fromHttpException pulls that body out of a Retrofit HttpException.
 */
package com.alrenix.mobileapp.model;

import android.text.TextUtils;

import app.core.GsonProvider;
import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

public class ResponseApiError {

    public static final int CODE_COUNTRY_CODE_BLACKLISTED  = 40302;
    public static final int CODE_GONE_FINAL                = 41001;

    @SerializedName("error")
    public boolean          error;

    @SerializedName("code")
    public int              code;

    @SerializedName("message")
    public String           message;

    @SerializedName("detail")
    public String           detail;

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Gives the message alone when detail is empty, otherwise message (detail); for example,
     * message Denied and detail expired give Denied (expired).
     */
    @Override
    public String toString() {
        String s;
        if (TextUtils.isEmpty(detail)) {
            s = message;
        }
        else {
            s = String.format("%s (%s)", message, detail);
        }

        return s;
    }

    /**
     * Returns null when there is no response, no error body or an empty body; malformed JSON
     * throws JsonSyntaxException and a failed read throws IOException.
     */
    public static ResponseApiError fromHttpException(HttpException e) throws JsonSyntaxException, IOException {
        Response response = e.response();
        if (response == null) {
            return null;
        }

        ResponseBody body = response.errorBody();
        if (body == null) {
            return null;
        }

        // string() consumes the OkHttp body, which can be read only once, so the error body cannot
        // be read again after this call.
        final String jsonBody = body.string();
        if (TextUtils.isEmpty(jsonBody)) {
            return null;
        }

        return GsonProvider.GSON.fromJson(jsonBody, ResponseApiError.class);
    }

}
