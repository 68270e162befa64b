/*
 * Uploads a push token for the signed-in user. It reads the auth token from the app_prefs
 * SharedPreferences and builds a Retrofit ApiService on an OkHttp client that adds a Bearer header
 * to every request. It then posts the token from an IO coroutine. The caller gets control back
 * before the request is sent, and the result is known only from the DEBUG_TOKEN log.
 */
package com.ixlevan.talaaghi

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.ixlevan.talaaghi.network.ApiService
import com.ixlevan.talaaghi.network.FcmTokenRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Sends the FCM token to api/fcm-token on behalf of the user whose auth token saveAuthToken stored.
     * Without a stored auth token nothing is sent. Failures are only logged.
     */
    fun sendTokenToServerForActivity(context: Context, token: String) {
        // The file and key must match where the web bridge's storeAuthToken writes, which
        // ServerJobsTest checks as app_prefs/auth_token.
        val authToken = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("auth_token", null)
        // A stored but empty value is treated the same as a missing one, so no request goes out
        // without a bearer value.
        if (authToken.isNullOrEmpty()) {
            Log.w("DEBUG_TOKEN", "No auth token stored, FCM token not sent")
            return
        }
        // A new client is built on each call, and the interceptor captures the auth token read
        // above, so a later token only takes effect on the next call.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $authToken").build())
            }
            .build()
        // Retrofit needs a base URL ending in "/"; the service's relative paths resolve against
        // it.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://webapp.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(ApiService::class.java)
        // This scope is not tied to any lifecycle and is never cancelled, so the request can
        // outlive the caller.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // HTTP error statuses come back as a Response and are logged with their code
                // rather than thrown.
                val response = service.updateFcmToken(FcmTokenRequest(token))
                Log.d("DEBUG_TOKEN", "FCM token sent, HTTP ${response.code()}")
            } catch (e: Exception) {
                Log.e("DEBUG_TOKEN", "Sending the FCM token failed", e)
            }
        }
    }
}
