/*
 * Gson fills the order number and order info from snake_case JSON keys.
 */
package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

data class OrderResponse(
    @SerializedName("order_no")
    val orderNo: String,
    @SerializedName("order_info")
    val orderInfo: String
)
