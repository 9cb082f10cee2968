/*
 * Declares the Retrofit endpoints for login, registration, user info, keyword lists, update
 * checks, VIP products, payment orders and device or force-logout checks. Each path is relative to
 * the base URL set in RetrofitClient, and each method returns an unstarted Call that the caller
 * must execute or enqueue. POST methods send their request object as a JSON body through the
 * configured converters. Every response is wrapped in ApiResponse except that of checkUpdate,
 * which is decoded straight into AppUpdateResponse.
 */
package com.mivonix.sanciguo.api

import com.mivonix.sanciguo.model.AlipayOrderRequest
import com.mivonix.sanciguo.model.AlipayOrderResponse
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.AppUpdateResponse
import com.mivonix.sanciguo.model.DeviceLoginRequest
import com.mivonix.sanciguo.model.ForceLogoutRequest
import com.mivonix.sanciguo.model.ForceLogoutResponse
import com.mivonix.sanciguo.model.GoogleLoginRequest
import com.mivonix.sanciguo.model.LoginRequest
import com.mivonix.sanciguo.model.OrderRequest
import com.mivonix.sanciguo.model.RegisterRequest
import com.mivonix.sanciguo.model.ResetForceLogoutRequest
import com.mivonix.sanciguo.model.SensitiveKeyword
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.model.UserInfoRequest
import com.mivonix.sanciguo.model.VipProduct
import com.mivonix.sanciguo.model.WechatPayInfo

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("admin/api/login.php")
    fun login(@Body loginRequest: LoginRequest): Call<ApiResponse<User>>

    @POST("admin/api/register.php")
    fun register(@Body registerRequest: RegisterRequest): Call<ApiResponse<User>>

    @POST("admin/api/get_user_info.php")
    fun getUserInfo(@Body userInfoRequest: UserInfoRequest): Call<ApiResponse<User>>

    @GET("admin/api/get_sensitive_keywords.php")
    fun getSensitiveKeywords(): Call<ApiResponse<List<SensitiveKeyword>>>

    @POST("admin/api/google_login.php")
    fun googleLogin(@Body request: GoogleLoginRequest): Call<ApiResponse<User>>

    /**
     * The version is sent as a query parameter; a code of 42 requests
     * check_update.php?version_code=42.
     */
    @GET("admin/api/check_update.php")
    fun checkUpdate(@Query("version_code") versionCode: Int): Call<AppUpdateResponse>

    @GET("admin/api/get_vip_products.php")
    fun getVipProducts(): Call<ApiResponse<List<VipProduct>>>

    @POST("admin/api/create_wechat_order.php")
    fun createWechatOrder(@Body orderRequest: OrderRequest): Call<ApiResponse<WechatPayInfo>>

    /**
     * Overloads the POST getUserInfo above; passing an Int selects this GET variant, which calls
     * the same script with user_id in the query string.
     */
    @GET("admin/api/get_user_info.php")
    fun getUserInfo(@Query("user_id") userId: Int): Call<ApiResponse<User>>

    // 检查设备登录接口
    @POST("admin/api/check_device_login.php")
    fun checkDeviceLogin(@Body deviceLoginRequest: DeviceLoginRequest): Call<ApiResponse<Boolean>>

    // 重置设备强制下线状态接口
    @POST("admin/api/reset_force_logout.php")
    fun resetForceLogout(@Body resetForceLogoutRequest: ResetForceLogoutRequest): Call<ApiResponse<Boolean>>

    /**
     * Decodes into the same SensitiveKeyword type as getSensitiveKeywords, but from a separate
     * script.
     */
    @GET("admin/api/get_uninstall_keywords.php")
    fun getUninstallKeywords(): Call<ApiResponse<List<SensitiveKeyword>>>

    // 支付宝订单创建接口
    @POST("admin/api/create_alipay_app_order.php")
    fun createAlipayAppOrder(@Body request: AlipayOrderRequest): Call<ApiResponse<AlipayOrderResponse>>

    /**
     * Takes and returns the same types as createWechatOrder but calls a different server script.
     */
    @POST("admin/api/wechat_simple_order.php")
    fun createWechatOrderSimple(@Body orderRequest: OrderRequest): Call<ApiResponse<WechatPayInfo>>


    // 检查强制下线状态接口
    @POST("admin/api/check_force_logout.php")
    fun checkForceLogout(@Body forceLogoutRequest: ForceLogoutRequest): Call<ApiResponse<ForceLogoutResponse>>

}
