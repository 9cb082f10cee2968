/*
 * Gson maps a user record from JSON, using snake_case keys for multi-word fields.
 */
package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; status
 * defaults to 1 and the other Ints to 0.
 */
data class User(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    @SerializedName("register_time")
    val registerTime: String = "",
    @SerializedName("last_login")
    val lastLogin: String? = null,
    val status: Int = 1,
    @SerializedName("is_member")
    val isMember: Int = 0,
    @SerializedName("member_expire_time")
    val memberExpireTime: String? = null,
    @SerializedName("logout_token")
    val logoutToken: String? = null,
    @SerializedName("force_logout")
    val forceLogout: Int = 0
)
