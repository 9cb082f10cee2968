/*
 * Holds a VIP product's id, name, price, duration and status, all required.
 */
package com.mivonix.sanciguo.model

data class VipProduct(
    val id: Int,
    val name: String,
    val price: Double,
    val duration: Int,
    val status: Int
)
