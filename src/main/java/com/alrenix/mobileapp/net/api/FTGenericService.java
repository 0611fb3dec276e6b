/*
 * Fetches any absolute URL, such as a service logo, as raw bytes, ignoring the base URL.
 */
package com.alrenix.mobileapp.net.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FTGenericService {
    @GET
    Observable<ResponseBody> serviceLogo(@Url String fullUrl);
}
