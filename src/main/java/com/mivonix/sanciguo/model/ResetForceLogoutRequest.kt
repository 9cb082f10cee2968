/*
 * Sends only the user id, which Gson writes under the user_id key.
 */
package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

data class ResetForceLogoutRequest(
    @SerializedName("user_id")
    val userId: Int
)
