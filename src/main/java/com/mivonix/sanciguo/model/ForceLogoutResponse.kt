package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these from the JSON keys named in SerializedName; reason and forcedLogoutTime may
 * be absent, so they stay null.
 */
data class ForceLogoutResponse(
    @SerializedName("force_logout")
    val forceLogout: Boolean,  // 是否需要强制退出
    @SerializedName("reason")
    val reason: String? = null,  // 强制退出原因
    @SerializedName("forced_logout_time")
    val forcedLogoutTime: String? = null  // 强制退出时间
)
