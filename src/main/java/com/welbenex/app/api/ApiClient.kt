/*
 * Process-wide Retrofit client whose service is built once, lazily.
 */
package com.welbenex.app.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One NtcApiService for the whole app. The base URL comes from the "ntc.api.url" system property,
 * read once on first use; it must end with "/" because the service paths are relative.
 */
object ApiClient {
    val baseUrl: String
        get() = System.getProperty("ntc.api.url") ?: "https://ntc.example/api/"

    /**
     * Built on first access with baseUrl as read at that moment; later changes to the property do
     * not reach this service.
     */
    val instance: NtcApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NtcApiService::class.java)
    }

    /**
     * Renamed on the JVM because getInstance would clash with the getter generated for instance.
     */
    @JvmName("service")
    fun getInstance(): NtcApiService = instance
}
