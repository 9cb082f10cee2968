package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 支付宝创建订单 请求
 */
data class AlipayOrderRequest(
    @SerializedName("user_id")
    val userId: Int,

    @SerializedName("product_id")
    val productId: Int
)
