/*
 * Stores one blacklist entry; unless given, keyword copies content, and id, timestamp and
 * createdAt each read the clock.
 */
package com.mivonix.sanciguo.model

data class BlacklistItem(
    val id: Long = System.currentTimeMillis(),
    val content: String,
    val keyword: String = content,
    val timestamp: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val isActive: Boolean = true,
    val isHidden: Boolean = false,
    val type: Int = 0
)
