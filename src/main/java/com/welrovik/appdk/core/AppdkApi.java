package com.welrovik.appdk.core;

import com.welrovik.appdk.core.models.AppdkToken;

import io.reactivex.Flowable;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Tracker API, relative to the base URL Appdk gives Retrofit. Calls run on the io scheduler.
 */
public interface AppdkApi {

    /**
     * Sends one session (launch or restore) with the body from BaseHandler.getBaseBodyParams.
     */
    @POST("session")
    Flowable<AppdkToken> session(@Body HashMap<String, Object> body);
}
