package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 获取用户信息请求，只带 user_id
 */
data class UserInfoRequest(
    @SerializedName("user_id")
    val userId: Int
)
