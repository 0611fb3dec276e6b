/*
 * Retrofit interface with one PUT that uploads an audio debug recording. The caller supplies the
 * raw body, its content type, the user id header and the recording id.
 */
package com.alrenix.mobileapp.net.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface FTAPIDebugService {
    @PUT("usr/v1/audio/debug/wav")
    Observable<ResponseBody> audioDebugWav(@Body RequestBody requestBody, @Header("Content-Type") String contentType, @Header("SP-USER-ID") String uid, @Query("recording_id") String recordingId);
}
