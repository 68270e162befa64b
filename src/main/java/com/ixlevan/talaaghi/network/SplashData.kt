/*
 * Splash response parsed by Gson; either URL may be absent, so both are nullable.
 */
package com.ixlevan.talaaghi.network

import com.google.gson.annotations.SerializedName

data class SplashData(
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("click_url") val clickUrl: String?
)
