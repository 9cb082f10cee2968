package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 强制退出请求
 */
data class ForceLogoutRequest(
    @SerializedName("user_id")
    val userId: Int,
    val token: String = ""
)
