package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 应用更新数据
 */
data class AppUpdateData(
    /** 是否需要更新 */
    @SerializedName("needUpdate")
    val needUpdate: Boolean,

    /** 是否强制更新 */
    @SerializedName("isForce")
    val isForce: Boolean = false,

    /** 版本号 */
    @SerializedName("versionCode")
    val versionCode: Int = 0,

    /** 版本名称 */
    @SerializedName("versionName")
    val versionName: String = "",

    /** 更新内容 */
    @SerializedName("updateContent")
    val updateContent: String = "",

    /** 下载地址 */
    @SerializedName("downloadUrl")
    val downloadUrl: String = ""
)
