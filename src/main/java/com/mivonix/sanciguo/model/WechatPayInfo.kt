package com.mivonix.sanciguo.model

import com.google.gson.annotations.SerializedName

/**
 * 微信支付信息数据类
 * 对应后端微信支付接口返回的参数
 */
data class WechatPayInfo(
    /**
     * 应用ID
     */
    @SerializedName("appid")
    val appId: String?,
    
    /**
     * 商户ID
     */
    @SerializedName("partnerid") 
    val partnerId: String?,
    
    /**
     * 预支付ID
     */
    @SerializedName("prepayid")
    val prepayId: String?,
    
    /**
     * 扩展字段
     */
    @SerializedName("package")
    val packageValue: String?,
    
    /**
     * 随机字符串
     */
    @SerializedName("noncestr")
    val nonceStr: String?,
    
    /**
     * 时间戳
     */
    @SerializedName("timestamp")
    val timeStamp: String?,
    
    /**
     * 签名
     */
    val sign: String?
)
