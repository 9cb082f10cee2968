package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 支付宝创建订单 响应
 */
data class AlipayOrderResponse(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("order_string")
    val orderString: String,

    @SerializedName("amount")
    val amount: Double,

    @SerializedName("product_name")
    val productName: String,

    @SerializedName("payment_type")
    val paymentType: String
)
