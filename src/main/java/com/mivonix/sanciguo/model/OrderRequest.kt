/*
 * Gson writes the user and product ids under snake_case JSON keys.
 */
package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

data class OrderRequest(
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("product_id")
    val productId: Int
)
