package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * Google登录请求实体
 */
data class GoogleLoginRequest(
    @SerializedName("idToken")
    val idToken: String,
    
    @SerializedName("deviceId")
    val deviceId: String,
    
    @SerializedName("deviceName")
    val deviceName: String
)
