package com.mivonix.sanciguo.model

/**
 * 敏感词数据模型
 */
data class SensitiveKeyword(
    val keyword: String,
    val type: Int = 0
)
