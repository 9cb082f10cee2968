/*
 * Holds a server reply as a status, a message and a payload of type T that may be null.
 */
package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 统一 API 响应格式
 */
data class ApiResponse<T>(
    @SerializedName("status")
    val status: Int,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: T?
) {
    /**
     * code and msg only read status and message.
     */
    val code: Int get() = status
    val msg: String get() = message
}
