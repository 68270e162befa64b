/*
 * Request body for the FCM token upload, serialized as fcm_token.
 */
package com.ixlevan.talaaghi.network

import com.google.gson.annotations.SerializedName

data class FcmTokenRequest(
    @SerializedName("fcm_token") val fcmToken: String
)
