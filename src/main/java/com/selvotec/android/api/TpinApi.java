/*
 * A separate Retrofit interface with one call, which posts a ChangeTPINRequest as the body and
 * returns the raw Response.
 */
package com.selvotec.android.api;

import com.selvotec.android.Model.ChangeTPINRequest;
import com.selvotec.android.Model.InfoResponse;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TpinApi {

    @POST("v1/tpin/change_tpin")
    Single<Response<InfoResponse>> changeTpin(@Body ChangeTPINRequest changeTPINRequest);
}
