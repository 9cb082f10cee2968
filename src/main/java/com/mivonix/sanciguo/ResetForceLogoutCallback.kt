/*
 * Logs the outcome of a background request that resets one user's forced-logout state. Retrofit
 * calls onResponse or onFailure once the call ends, and nothing is retried or passed back to the
 * caller.
 */
package com.mivonix.sanciguo

import android.util.Log
import com.mivonix.sanciguo.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 重置强制退出状态回调（后台重置，只记录结果）
 */
 class ResetForceLogoutCallback(private val userId: Int) : Callback<ApiResponse<Boolean>> {
    /**
     * The reset counts as done only when the HTTP call succeeds and the body's status is 1. A
     * missing body or any other status logs the message, which prints as null without a body.
     */
    override fun onResponse(call: Call<ApiResponse<Boolean>>, response: Response<ApiResponse<Boolean>>) {
        if (response.isSuccessful) {
            val result = response.body()
            if (result?.status == 1) {
                Log.d("MainActivity", "用户 $userId 的强制退出状态已重置")
            } else {
                Log.e("MainActivity", "重置强制退出状态失败: ${result?.message}")
            }
        } else {
            Log.e("MainActivity", "重置强制退出状态HTTP错误: ${response.code()}")
        }
    }
    
    /**
     * Called for network errors and for failures to build the request or read the response.
     */
    override fun onFailure(call: Call<ApiResponse<Boolean>>, t: Throwable) {
        Log.e("MainActivity", "重置强制退出状态网络请求失败: ${t.message}")
    }
}
