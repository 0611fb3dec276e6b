/*
 * Retrofit interface for the user API endpoints, each returning an RxJava Observable that emits
 * one result when the HTTP call completes. Callers pass auth headers as a map, and most request
 * bodies as loosely typed maps that the client's converter serializes. Endpoints typed with a
 * model class are parsed into it, while ResponseBody ones hand the raw bytes to the caller. Plain
 * types end the stream with an HttpException on a non-2xx status, but those wrapped in Response
 * emit it as a normal item.
 */
package com.alrenix.mobileapp.net.api;

import com.alrenix.mobileapp.model.ResponseAccountsStatus;
import com.alrenix.mobileapp.model.ResponseEnroll;
import com.alrenix.mobileapp.model.ResponseHistory;
import com.alrenix.mobileapp.model.ResponseInAppActivationCode;
import com.alrenix.mobileapp.model.ResponseInAppEnroll;
import com.alrenix.mobileapp.model.ResponseInAppProfileStatus;
import com.alrenix.mobileapp.model.ResponseInAppRecoveryCode;
import com.alrenix.mobileapp.model.ResponseInfoMessages;
import com.alrenix.mobileapp.model.ResponseSession;
import com.alrenix.mobileapp.model.ResponseVerifyTotp;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FTAPIService {
    @POST("usr/v1/pushtokens")
    Observable<ResponseBody> pushToken(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * The only call here that takes no header map and no parameters.
     */
    @GET("usr/v1/message")
    Observable<ResponseInfoMessages> retrieveMessages();

    @POST("usr/v1/session_info")
    Observable<ResponseSession> sessionInfo(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    @POST("usr/v1/multi_enroll")
    Observable<ResponseEnroll> enroll(@Body Map<String, Object> params,
                                        @HeaderMap Map<String, String> headers);

    /**
     * No body is sent, so the headers alone pick the account.
     */
    @POST("usr/v1/account_history")
    Observable<ResponseHistory> accountHistory(@HeaderMap Map<String, String> headers);

    /**
     * LogoutJobManager calls this with headers built for the account's user id, and it treats a
     * 401 reply as a completed logout.
     */
    @POST("usr/v1/logout")
    Observable<ResponseBody> logout(@HeaderMap Map<String, String> headers);

    @POST("usr/v1/accounts_status")
    Observable<ResponseAccountsStatus> accountsStatus(@Body Map<String, Object> params,
                                                        @HeaderMap Map<String, String> headers);

    /**
     * The session token goes in the query string and the reply payload goes in the JSON body.
     */
    @POST("usr/v1/mobile_auth_reply")
    Observable<ResponseBody> mobileAuthURIReply(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers,
                                     @Query("session_token") String token);

    @POST("usr/v1/qr_code_reply")
    Observable<ResponseBody> qrCodeReply(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers,
                                     @Query("session_token") String token);

    /**
     * Names the session by session_id rather than by token, unlike the two reply calls above.
     */
    @POST("usr/v1/approve_reply")
    Observable<ResponseBody> approveReply(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers,
                                            @Query("session_id") String sessionId);

    @POST("usr/v1/mobile/totp")
    Observable<ResponseVerifyTotp> verifyTotp(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * The body map holds strings only, unlike the Object-valued maps of the other calls.
     */
    @POST("usr/v1/publickey")
    Observable<ResponseBody> publicKey(@Body Map<String, String> publicKey, @HeaderMap Map<String, String> headers);

    /**
     * Posts to the same path as incompatibleRecording; the two differ only in sending session_id
     * or recording_id.
     */
    @POST("usr/v1/incompatible")
    Observable<ResponseBody> incompatibleSession(@HeaderMap Map<String, String> headers, @Query("session_id") String sessionId);

    @POST("usr/v1/incompatible")
    Observable<ResponseBody> incompatibleRecording(@HeaderMap Map<String, String> headers, @Query("recording_id") String recordingId);

    @POST("usr/v1/inapp/enroll")
    Observable<ResponseInAppEnroll> inAppEnroll(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * Because it is wrapped in Response, a non-2xx status arrives as a normal item, so callers
     * must check isSuccessful() before using a body that may be null.
     */
    @GET("usr/v1/inapp/activation_code")
    Observable<Response<ResponseInAppActivationCode>> inAppActivationCode(@Query("token") String inAppToken,
                                                                            @HeaderMap Map<String, String> headers);

    /**
     * Uses the same Response wrapping as the activation code call, so check the status before
     * reading body().
     */
    @GET("usr/v1/inapp/recovery_code")
    Observable<Response<ResponseInAppRecoveryCode>> inAppRecoveryCode(@Query("token") String inAppToken,
                                                                        @HeaderMap Map<String, String> headers);

    /**
     * Unwrapped, so a non-2xx status ends the stream with an HttpException, not a value.
     */
    @POST("usr/v1/inapp/verify")
    Observable<ResponseBody> inAppVerify(@Body Map<String, Object> params,
                                                  @Query("token") String inAppToken,
                                           @HeaderMap Map<String, String> headers);

    /**
     * Response<Void> discards the body, so success can only be judged from the status code.
     */
    @POST("usr/v1/inapp/abort")
    Observable<Response<Void>> inAppAbort(@Query("token") String inAppToken,
                                            @HeaderMap Map<String, String> headers);

    @GET("usr/v1/inapp/profile")
    Observable<Response<ResponseInAppProfileStatus>> inAppProfile(@Query("token") String inAppToken,
                                                              @HeaderMap Map<String, String> headers);
}
