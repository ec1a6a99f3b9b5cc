// Retrofit client for the MDM server's app-details endpoint (GET apps/{appId}).
package com.example.kotlineretrofit.api

import android.os.Handler
import android.os.Looper
import com.syviNia.eScanLockdown.api.response.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

interface AppDetailsApi {
    @GET("apps/{appId}")
    fun getAppDetails(@Path("appId") appId: String): Call<Response>
}

object RetrofitConf {
    var baseUrl: String = System.getProperty("appdetails.url", "http://127.0.0.1:10443/")

    // callbacks run on the main thread, as Retrofit does on a device
    fun getInstances(): AppDetailsApi = Retrofit.Builder().baseUrl(baseUrl)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create()).build().create(AppDetailsApi::class.java)
}
