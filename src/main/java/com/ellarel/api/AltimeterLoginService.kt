/*
 * Retrofit interface that fetches the available login options from sites.json.
 */
package com.ellarel.api

import com.ellarel.api.models.LoginOption
import io.reactivex.Flowable
import retrofit2.http.GET

interface AltimeterLoginService {
    @GET("sites.json")
    fun getLoginOptions(): Flowable<List<LoginOption>>
}
