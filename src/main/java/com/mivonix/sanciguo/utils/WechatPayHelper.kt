/*
 * Builds a WeChat Open SDK PayReq from order fields supplied by the caller and sends it through a
 * lazily created IWXAPI registered with APP_ID. If the first send returns false, a check posted on
 * the main looper 500 ms later registers again and resends. If that also fails, it launches an app
 * from the package list and tries once more 1000 ms later, reporting failure to the stored
 * PayCallback. The public onPaySuccess, onPayFailure and onPayCancel methods only log and forward
 * to that callback, so setPayCallback must be called before pay for any result to reach the
 * caller.
 */
package com.mivonix.sanciguo.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付辅助类
 */
class WechatPayHelper(private val context: Context) {
    companion object {
        private const val TAG = "WechatPayHelper"
        const val APP_ID = "YOUR_WECHAT_APP_ID" // 微信AppID
        
        // 微信支付失败时依次尝试启动的应用包名
        private val WECHAT_PACKAGE_NAMES = arrayOf(
            "com.tencent.mm",        // 微信
            "com.tencent.mobileqq",  // QQ
            "com.tencent.wework"     // 企业微信
        )
    }

    /**
     * Null until setPayCallback is called, and every notification uses a safe call, so results are
     * dropped while it is unset. Only one callback is held, and a later set replaces the earlier
     * one.
     */
    private var payCallback: PayCallback? = null

    // 支付结果回调接口
    interface PayCallback {
        fun onPaySuccess()
        fun onPayFailure(errorCode: Int, errorMsg: String)
        fun onPayCancel()
    }

    // 微信API对象
    private val api: IWXAPI by lazy {
        // Created on first access, when registerApp runs once; init and the retry path register
        // again on the same instance.
        WXAPIFactory.createWXAPI(context, APP_ID, true).apply {
            registerApp(APP_ID)
        }
    }

    // 设置支付结果回调
    fun setPayCallback(callback: PayCallback) {
        this.payCallback = callback
    }

    // 初始化微信API
    fun init(): Boolean {
        // 确保应用注册
        api.registerApp(APP_ID)
        // The result is always true, whatever registerApp does.
        return true
    }

    // 发起微信支付请求
    fun pay(partnerId: String, prepayId: String, nonceStr: String, timeStamp: String, sign: String) {
        // packageValue is fixed, and the other fields are copied in unchanged, so they must be
        // exactly the values the payment server produced and signed.
        val request = PayReq().apply {
            this.appId = APP_ID
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = "Sign=WXPay"
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }

        Log.d(TAG, "发起微信支付请求，参数详情:")
        Log.d(TAG, "- appId: $APP_ID")
        Log.d(TAG, "- partnerId: $partnerId")
        Log.d(TAG, "- prepayId: $prepayId")
        Log.d(TAG, "- nonceStr: $nonceStr")
        Log.d(TAG, "- timeStamp: $timeStamp")
        Log.d(TAG, "- sign: $sign")

        // 显示Toast提示
        Toast.makeText(context, "正在调用微信支付...", Toast.LENGTH_SHORT).show()
        
        // Only exceptions thrown synchronously by the first sendReq reach this catch. Failures in
        // the delayed retries are reported from inside the posted blocks.
        try {
            // 直接调用微信支付
            directSendPayRequest(request)
        } catch (e: Exception) {
            Log.e(TAG, "微信支付调用异常: ${e.message}", e)
            Toast.makeText(context, "微信支付启动失败", Toast.LENGTH_SHORT).show()
            payCallback?.onPayFailure(-1, "微信支付启动失败: ${e.message}")
        }
    }
    
    // 使用直接的方式调用微信支付
    private fun directSendPayRequest(request: PayReq) {
        // 直接调用sendReq
        val result = api.sendReq(request)
        Log.d(TAG, "直接调用sendReq结果: $result")
        
        // 延迟检查，如果直接调用失败，尝试重新注册并调用
        Handler(Looper.getMainLooper()).postDelayed({
            // result was captured from the first sendReq before the delay, so a true first call
            // leads only to the log below and sends nothing again.
            if (!result) {
                Log.d(TAG, "首次调用失败，尝试重新注册并调用")
                try {
                    // 重新注册应用
                    api.registerApp(APP_ID)
                    
                    // 再次尝试发送请求
                    val retryResult = api.sendReq(request)
                    Log.d(TAG, "第二次调用结果: $retryResult")
                    
                    // The second attempt runs about 500 ms after pay. On false, an app is launched
                    // and a third send is posted 1000 ms later, so this failure callback arrives
                    // about 1.5 s after pay at the earliest.
                    if (!retryResult) {
                        Log.d(TAG, "第二次调用失败，尝试启动微信主界面")
                        tryLaunchWechat()
                        
                        // 微信启动后再尝试一次
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The same PayReq object is sent every time, with the original nonce
                            // and timestamp.
                            val finalResult = api.sendReq(request)
                            Log.d(TAG, "第三次调用结果: $finalResult")
                            if (!finalResult) {
                                Toast.makeText(context, "无法启动微信支付，请确认微信已安装", Toast.LENGTH_LONG).show()
                                // Every locally detected failure uses error code -1, and only the
                                // message tells them apart.
                                payCallback?.onPayFailure(-1, "多次调用微信支付失败")
                            }
                        }, 1000)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "重试调用微信支付异常: ${e.message}", e)
                    Toast.makeText(context, "调用微信支付出现异常", Toast.LENGTH_SHORT).show()
                    payCallback?.onPayFailure(-1, "调用异常: ${e.message}")
                }
            } else {
                Log.d(TAG, "首次调用成功，无需重试")
            }
        }, 500)
    }
    
    // 尝试启动微信应用
    private fun tryLaunchWechat() {
        // Tries each package's LauncherUI activity in array order and stops at the first
        // startActivity that does not throw. A missing package or activity throws, which moves the
        // loop on to the next entry.
        for (packageName in WECHAT_PACKAGE_NAMES) {
            try {
                val intent = Intent()
                intent.setClassName(packageName, "$packageName.ui.LauncherUI")
                // NEW_TASK lets startActivity work when context is not an Activity, where starting
                // without it throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.d(TAG, "成功启动应用: $packageName")
                return
            } catch (e: Exception) {
                Log.e(TAG, "启动应用 $packageName 失败: ${e.message}")
                continue
            }
        }
        
        // 如果上面的尝试都失败了，尝试用getLaunchIntentForPackage
        try {
            // This fallback uses only the first package's launcher intent. A null intent means the
            // package manager found no launchable activity for it.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE_NAMES[0])
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
                Log.d(TAG, "通过getLaunchIntentForPackage启动微信成功")
            } else {
                Log.e(TAG, "获取微信启动Intent失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "最后尝试启动微信失败: ${e.message}")
        }
    }

    // 微信支付成功回调
    fun onPaySuccess() {
        // Each of these entry points only logs and forwards to payCallback, and nothing here
        // invokes them.
        Log.d(TAG, "微信支付成功")
        payCallback?.onPaySuccess()
    }

    // 微信支付失败回调
    fun onPayFailure(errorCode: Int, errorMsg: String) {
        Log.e(TAG, "微信支付失败: $errorCode, $errorMsg")
        payCallback?.onPayFailure(errorCode, errorMsg)
    }

    // 微信支付取消回调
    fun onPayCancel() {
        Log.d(TAG, "微信支付取消")
        payCallback?.onPayCancel()
    }
}
