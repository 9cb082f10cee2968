package com.mivonix.sanciguo.model

/**
 * 应用更新响应
 */
data class AppUpdateResponse(
    val code: Int,
    val msg: String,
    val data: AppUpdateData?
)
