/*
 * Receives the WeChat SDK's payment response. onCreate and onNewIntent hand the launching Intent
 * to an IWXAPI, which calls back onResp. For a pay response, it shows a toast and starts a user
 * refresh when errCode is 0, broadcasts the raw errCode, and finishes. The refresh posts the
 * stored user's id to the backend; on status 1 with data, it saves the returned User through
 * SessionManager and broadcasts a membership-updated action.
 */
package com.mivonix.sanciguo.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.model.UserInfoRequest
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.utils.WechatPayHelper
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 微信支付回调Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Both are set in onCreate before handleIntent runs, so onResp can use them.
     */
    private lateinit var api: IWXAPI
    private lateinit var sessionManager: SessionManager
    private val TAG = "WXPayEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        api = WXAPIFactory.createWXAPI(this, WechatPayHelper.APP_ID, false)
        sessionManager = SessionManager(this)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest delivery when the activity is reused.
        // handleIntent then parses that intent and calls onReq or onResp.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Log.d(TAG, "onReq, type: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "onResp, type: ${resp.type}, errCode: ${resp.errCode}")
        
        //微信支付回调类型为 COMMAND_PAY_BY_WX
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 表示支付成功
            when (resp.errCode) {
                // Only errCode 0 triggers the toast and the refresh. Any other code goes straight
                // to the broadcast.
                0 -> {
                    // 支付成功
                    Log.d(TAG, "微信支付成功，立即刷新用户信息")
                    Toast.makeText(this, "支付成功！请退出APP后重进", Toast.LENGTH_LONG).show()
                    
                    // 直接调用后端接口刷新用户信息
                    refreshUserInfo()
                }
            }
            
            // 广播支付结果
            val intent = Intent("com.mivonix.sanciguo.ACTION_WECHAT_PAY_RESULT")
            // Receivers get the unmodified SDK code, for example 0 on success, and must interpret
            // it themselves.
            intent.putExtra("errCode", resp.errCode)
            // The activity finishes right after this, while a refresh started above may still be
            // in flight. Responses of other types skip both steps and leave the activity open.
            sendBroadcast(intent)
            
            // 关闭当前Activity
            finish()
        }
    }
    
    /**
     * 刷新用户信息
     */
    private fun refreshUserInfo() {
        // Returns without any request when no user is stored.
        val currentUser = sessionManager.getUser() ?: return
        val request = UserInfoRequest(currentUser.id)
        
        RetrofitClient.getApiService().getUserInfo(request).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    // Success requires an HTTP success, status 1 and non-null data. Anything else
                    // is only logged and leaves the saved user unchanged.
                    if (apiResponse?.status == 1 && apiResponse.data != null) {
                        // 更新用户信息
                        sessionManager.saveUser(apiResponse.data)
                        Log.d(TAG, "微信支付后直接刷新用户信息成功: 会员状态=${apiResponse.data.isMember}, 过期时间=${apiResponse.data.memberExpireTime}")
                        
                        // 发送广播通知界面更新
                        val intent = Intent("com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED")
                        // Sent only after saveUser, so receivers that read SessionManager see the
                        // refreshed membership fields.
                        sendBroadcast(intent)
                    } else {
                        Log.e(TAG, "刷新用户信息失败: ${apiResponse?.message}")
                    }
                } else {
                    Log.e(TAG, "网络请求失败: ${response.code()}")
                }
            }
            
            // Transport errors are only logged, with no retry, and the payment-result broadcast
            // has already been sent by this point.
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                Log.e(TAG, "刷新用户信息失败", t)
            }
        })
    }
}
