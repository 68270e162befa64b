/*
 * Retrofit endpoints for splash content and FCM token upload; each returns the raw Response, so
 * callers check success themselves.
 */
package com.ixlevan.talaaghi.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @GET("api/splash")
    suspend fun getSplashData(): Response<SplashData>

    // ✅✅✅ آدرس در مسیر api/fcm-token ✅✅✅
    @POST("api/fcm-token")
    suspend fun updateFcmToken(@Body tokenRequest: FcmTokenRequest): Response<Unit>
}
