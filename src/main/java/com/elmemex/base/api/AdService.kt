/*
 * Retrofit call that fetches the ad configuration as an Observable, sending name, channel and
 * version as query values.
 */
package com.elmemex.base.api

import com.elmemex.base.bean.ad.AdsConfig

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface AdService {
    @GET("/ytkapplicaton/twxRecordToText2")
    fun getADConfig(
        @Query("name") name: String = "com.galvania.tecordtotext",
        @Query("channel") channel: String,
        @Query("version") version: String
    ): Observable<AdsConfig>
}
