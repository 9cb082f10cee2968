package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 设备登录请求
 */
data class DeviceLoginRequest(
    /** 用户ID */
    @SerializedName("user_id")
    val userId: Int,

    /** 设备ID */
    @SerializedName("device_id")
    val deviceId: String,

    /** 设备名称 */
    @SerializedName("device_name")
    val deviceName: String,

    /** 操作类型 */
    @SerializedName("action")
    val action: String
)
