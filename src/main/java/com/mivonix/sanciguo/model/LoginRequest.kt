package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 账号密码登录请求，附带本机的设备ID和名称
 */
data class LoginRequest(
    @SerializedName("username")
    val username: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("deviceId")
    val deviceId: String,

    @SerializedName("deviceName")
    val deviceName: String
)
