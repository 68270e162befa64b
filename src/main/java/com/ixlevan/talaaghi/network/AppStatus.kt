/*
 * Gson model of a maintenance flag and its message, from snake_case keys.
 */
package com.ixlevan.talaaghi.network

import com.google.gson.annotations.SerializedName

data class AppStatus(
    @SerializedName("maintenance_mode") val maintenanceMode: Boolean,
    @SerializedName("message") val message: String
)
