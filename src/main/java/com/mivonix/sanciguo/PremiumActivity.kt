/*
 * Runs the membership purchase screen. It loads VIP products from the server into three radio
 * buttons and remembers the chosen product id. On a payment button it creates an order on the
 * server for the stored user. The WeChat path builds a PayReq from the returned fields and sends
 * it through wxApi, falling back to launching WeChat or to a manual dialog. The Alipay path hands
 * the order string to PayTask on a worker thread and maps its resultStatus on the UI thread. After
 * a confirmed payment the user is re-fetched and saved to SessionManager,
 * ACTION_MEMBERSHIP_UPDATED is broadcast and the screen closes.
 */
package com.mivonix.sanciguo

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alipay.sdk.app.PayTask
import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.AlipayOrderRequest
import com.mivonix.sanciguo.model.AlipayOrderResponse
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.OrderRequest
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.model.UserInfoRequest
import com.mivonix.sanciguo.model.VipProduct
import com.mivonix.sanciguo.model.WechatPayInfo
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.utils.WechatPayHelper
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the selection state and the two payment flows; WeChat results come back asynchronously
 * through wechatPayReceiver, while Alipay results come back from a blocking SDK call.
 */
class PremiumActivity : AppCompatActivity() {

    /**
     * Source of the logged-in user (isGuest, getUser) and the place refreshed user data is written
     * back to with saveUser.
     */
    private lateinit var sessionManager: SessionManager
    /**
     * Receives forwarded WeChat results in handleWechatPayResult and holds the callback installed
     * by setupWechatCallback, so it must be created before either is used.
     */
    private lateinit var wechatPayHelper: WechatPayHelper
    private lateinit var radioMonthly: RadioButton
    private lateinit var radioYearly: RadioButton
    private lateinit var radioPermanent: RadioButton

    /**
     * Sent as the product id in both order requests; it changes only when a radio button is
     * clicked, so until then it stays 2 even after the product list has loaded.
     */
    private var selectedProductId: Int = 2  // 默认选择月费

    companion object {
        private const val TAG = "PremiumActivity"
    }

    // 微信AppID - 请替换为您在微信开放平台申请的AppID
    internal val wxApi: IWXAPI by lazy {
        // Created on first access, which onCreate triggers through its registerApp call; the apply
        // block registers APP_ID once as the instance is built, and the final true argument turns
        // on the SDK's signature check.
        WXAPIFactory.createWXAPI(this, WechatPayHelper.APP_ID, true).apply {
            registerApp(WechatPayHelper.APP_ID)
        }
    }

    // 产品列表数据
    private var productList: List<VipProduct> = emptyList()

    // 微信支付结果广播接收器
    private val wechatPayReceiver = object : BroadcastReceiver() {
        // A missing errCode extra reads as -1, which handleWechatPayResult treats as a payment
        // failure rather than ignoring it.
        override fun onReceive(context: Context, intent: Intent) {
            val errCode = intent.getIntExtra("errCode", -1)
            handleWechatPayResult(errCode)
        }
    }

    /**
     * Order matters here: the helper, WeChat callback and receiver are set up before initViews
     * wires the buttons, so no payment can start before its result path exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_premium)

        // 设置窗口边距
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // enableEdgeToEdge lets content draw under the system bars, so the root view is padded
            // by their insets; the insets are returned so child views still receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        sessionManager = SessionManager(this)
        wechatPayHelper = WechatPayHelper(this)

        // 注册到微信
        wxApi.registerApp(WechatPayHelper.APP_ID)

        // 设置微信支付回调
        setupWechatCallback()

        // 注册广播接收器
        registerReceiver(wechatPayReceiver, IntentFilter("com.mivonix.sanciguo.ACTION_WECHAT_PAY_RESULT"), Context.RECEIVER_NOT_EXPORTED)

        // fetchVipProducts is asynchronous, so until it answers the buttons show their layout text
        // and product ids come from the fallback table in findProductIdByIndex.
        initViews()
        fetchVipProducts()
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so the failure is caught and
     * only logged, letting destruction finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(wechatPayReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "广播接收器注销失败", e)
        }
    }

    /**
     * Wires the back button, both payment buttons and the three radio buttons, and checks the
     * monthly option to match the default selectedProductId.
     */
    private fun initViews() {
        val backButton = findViewById<ImageView>(R.id.btn_back)
        val btnWechat = findViewById<LinearLayout>(R.id.btn_wechat)
        val btnMore = findViewById<LinearLayout>(R.id.btn_activate_now)
        radioMonthly = findViewById(R.id.radio_monthly)
        radioYearly = findViewById(R.id.radio_yearly)
        radioPermanent = findViewById(R.id.radio_permanent)

        // 单选按钮互斥逻辑
        // These buttons are not inside a RadioGroup, so each click clears all three before
        // checking itself. This keeps exactly one selected.
        radioMonthly.setOnClickListener {
            resetRadioButtons()
            radioMonthly.isChecked = true
            // Index 0 is the first product in server order when the list has loaded, otherwise the
            // fallback id 2.
            selectedProductId = findProductIdByIndex(0)
        }

        radioYearly.setOnClickListener {
            resetRadioButtons()
            radioYearly.isChecked = true
            selectedProductId = findProductIdByIndex(1)
        }

        radioPermanent.setOnClickListener {
            resetRadioButtons()
            radioPermanent.isChecked = true
            selectedProductId = findProductIdByIndex(2)
        }

        // 默认选中月费
        radioMonthly.isChecked = true

        // Closes the screen without starting or cancelling anything else.
        backButton.setOnClickListener {
            finish()
        }

        // The WeChat button always creates a fresh order for the current selectedProductId.
        btnWechat.setOnClickListener {
            createWechatOrder()
        }

        // The activate-now button goes straight to the Alipay app payment flow.
        btnMore.setOnClickListener {
            // 直接调用支付宝APP支付接口
            createAlipayAppOrder()
        }


    }

    /**
     * Unchecks all three buttons so the click handler that follows can check exactly one.
     */
    private fun resetRadioButtons() {
        radioMonthly.isChecked = false
        radioYearly.isChecked = false
        radioPermanent.isChecked = false
    }

    /**
     * Maps a button position to a product id. The loaded list is used whenever it has an entry at
     * that index; otherwise a fixed table applies. Example: if the server returned two products
     * with ids 7 and 9, index 1 gives 9, while index 2 falls back to 4.
     */
    private fun findProductIdByIndex(index: Int): Int {
        // 根据索引返回产品ID，如果产品列表已加载则使用实际ID
        return if (productList.isNotEmpty() && index < productList.size) {
            productList[index].id
        } else {
            // 默认产品ID（月费=2, 年费=3, 永久=4）
            when (index) {
                0 -> 2  // 月费
                1 -> 3  // 年费
                2 -> 4  // 永久
                else -> 2
            }
        }
    }

    /**
     * Loads the product list once per onCreate and, on success, stores it in productList before
     * relabelling the buttons; every failure path only logs and shows a toast, leaving the
     * fallback ids in effect.
     */
    private fun fetchVipProducts() {
        val call = RetrofitClient.apiService.getVipProducts()
        call.enqueue(object : Callback<ApiResponse<List<VipProduct>>> {
            override fun onResponse(
                call: Call<ApiResponse<List<VipProduct>>>,
                response: Response<ApiResponse<List<VipProduct>>>
            ) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    val products = apiResponse?.data

                    // Success needs a body, status equal to 1 and a non-empty list; an empty list
                    // is treated like an error, so productList keeps its previous value.
                    if (apiResponse != null && apiResponse.status == 1 && products != null && products.isNotEmpty()) {
                        productList = products
                        updateProductUI()
                    } else {
                        // message may be null, in which case the string template shows the word
                        // null in both the log and the toast.
                        val errorMsg = apiResponse?.message
                        Log.e(TAG, "获取产品信息失败: $errorMsg")
                        Toast.makeText(this@PremiumActivity, "获取产品信息失败: $errorMsg", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A non-2xx response only reports its HTTP code; its error body is not read
                    // here.
                    val code = response.code()
                    Log.e(TAG, "网络请求失败: $code")
                    Toast.makeText(this@PremiumActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ApiResponse<List<VipProduct>>>, t: Throwable) {
                Log.e(TAG, "网络错误", t)
                Toast.makeText(this@PremiumActivity, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Labels each button as the price with two decimals, then the product name; for example price
     * 30.0 and name Monthly give "¥30.00 / Monthly". Both branches produce the same text for
     * indices 0 to 2.
     */
    private fun updateProductUI() {
        if (productList.size >= 3) {
            radioMonthly.text = "¥${String.format("%.2f", productList[0].price)} / ${productList[0].name}"
            radioYearly.text = "¥${String.format("%.2f", productList[1].price)} / ${productList[1].name}"
            radioPermanent.text = "¥${String.format("%.2f", productList[2].price)} / ${productList[2].name}"
        } else {
            // With fewer than three products only the matching buttons are relabelled, and the
            // rest keep their layout text; any product past index 2 is never reached by the first
            // branch.
            productList.forEachIndexed { index, product ->
                when (index) {
                    0 -> radioMonthly.text = "¥${String.format("%.2f", product.price)} / ${product.name}"
                    1 -> radioYearly.text = "¥${String.format("%.2f", product.price)} / ${product.name}"
                    2 -> radioPermanent.text = "¥${String.format("%.2f", product.price)} / ${product.name}"
                }
            }
        }
    }

    /**
     * Two gates come before any network call: a guest is sent to LoginActivity with SHOW_LOGIN
     * set, while a non-guest with no stored user only gets a toast.
     */
    private fun createWechatOrder() {
        // 检查是否已登录
        if (sessionManager.isGuest) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            // 跳转到登录页面
            val intent = Intent(this, LoginActivity::class.java).apply {
                putExtra("SHOW_LOGIN", true)
            }
            startActivity(intent)
            return
        }

        val user = sessionManager.getUser()
        if (user == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // 显示加载提示
        val progressDialog = ProgressDialog(this).apply {
            // The dialog cannot be cancelled by the user; both Retrofit callbacks dismiss it as
            // their first step, so every outcome closes it.
            setMessage("正在创建微信支付订单...")
            setCancelable(false)
            show()
        }

        Log.d(TAG, "创建微信支付订单 - 用户ID: ${user.id}, 产品ID: $selectedProductId")

        // The order carries only the stored user's id and the selected product id; price and
        // product details are left to the server.
        val orderRequest = OrderRequest(user.id, selectedProductId)
        val call = RetrofitClient.apiService.createWechatOrder(orderRequest)

        call.enqueue(object : Callback<ApiResponse<WechatPayInfo>> {
            override fun onResponse(
                call: Call<ApiResponse<WechatPayInfo>>,
                response: Response<ApiResponse<WechatPayInfo>>
            ) {
                // Dismissed before any branching so early returns and exceptions further down
                // never leave the dialog showing.
                progressDialog.dismiss()

                Log.d(TAG, "微信支付API响应码: ${response.code()}")

                // Retrofit fills errorBody only for non-2xx responses, so this branch handles
                // server errors that carry a body; the next branch covers a failed response
                // without one.
                if (response.errorBody() != null) {
                    try {
                        // string() reads the error body; a null body becomes "{}" below, which
                        // yields the default message through optString.
                        val errorBody = response.errorBody()?.string()
                        Log.e(TAG, "错误响应: $errorBody")

                        try {
                            // A body that is not JSON makes JSONObject throw, and the inner catch
                            // shows a generic message instead.
                            val errorJson = JSONObject(errorBody ?: "{}")
                            val message = errorJson.optString("message", "创建微信支付订单失败")
                            Toast.makeText(this@PremiumActivity, message, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(this@PremiumActivity, "创建支付订单失败", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析错误响应失败", e)
                        Toast.makeText(this@PremiumActivity, "创建支付订单失败", Toast.LENGTH_SHORT).show()
                    }
                } else if (!response.isSuccessful) {
                    Log.e(TAG, "网络请求失败: ${response.code()}")
                    Toast.makeText(this@PremiumActivity, "网络请求失败: ${response.code()}", Toast.LENGTH_SHORT).show()
                } else {
                    val apiResponse = response.body()
                    Log.d(TAG, "微信支付API响应内容: $apiResponse")

                    // A 2xx response still counts as a failure unless status is 1 and data is
                    // present; return leaves only this onResponse.
                    if (apiResponse == null || apiResponse.status != 1 || apiResponse.data == null) {
                        val errorMsg = apiResponse?.message ?: "创建微信支付订单失败"
                        Log.e(TAG, "API错误: $errorMsg")
                        Toast.makeText(this@PremiumActivity, errorMsg, Toast.LENGTH_SHORT).show()
                        return
                    }

                    val wechatPayInfo = apiResponse.data
                    Log.d(TAG, "微信支付信息: $wechatPayInfo")

                    // 打印所有请求参数用于调试
                    Log.d(TAG, "=== 微信支付请求参数详情 ===")
                    Log.d(TAG, "appId: ${wechatPayInfo.appId}")
                    Log.d(TAG, "partnerId: ${wechatPayInfo.partnerId}")
                    Log.d(TAG, "prepayId: ${wechatPayInfo.prepayId}")
                    Log.d(TAG, "packageValue: ${wechatPayInfo.packageValue}")
                    Log.d(TAG, "nonceStr: ${wechatPayInfo.nonceStr}")
                    Log.d(TAG, "timeStamp: ${wechatPayInfo.timeStamp}")
                    Log.d(TAG, "sign: ${wechatPayInfo.sign}")

                    // 直接调用sendReq唤起微信
                    try {
                        // Null fields become empty strings and packageValue gets a fixed default,
                        // so PayReq is always filled; whether the values are valid is up to
                        // WeChat.
                        val req = PayReq().apply {
                            appId = wechatPayInfo.appId ?: ""
                            partnerId = wechatPayInfo.partnerId ?: ""
                            prepayId = wechatPayInfo.prepayId ?: ""
                            packageValue = wechatPayInfo.packageValue ?: "Sign=WXPay"
                            nonceStr = wechatPayInfo.nonceStr ?: ""
                            timeStamp = wechatPayInfo.timeStamp ?: ""
                            sign = wechatPayInfo.sign ?: ""
                        }

                        // 检查微信是否安装
                        val isWXInstalled = wxApi.isWXAppInstalled
                        Log.d(TAG, "微信是否安装: $isWXInstalled")

                        // When WeChat is not installed, no request is sent and only a long toast
                        // is shown.
                        if (isWXInstalled) {
                            Log.d(TAG, "发起微信支付请求...")
                            // sendReq only reports whether the request was handed to WeChat; the
                            // payment outcome comes back later through wechatPayReceiver.
                            val result = wxApi.sendReq(req)
                            Log.d(TAG, "发送支付请求结果: $result")

                            // On false, the code first tries to open WeChat's launcher screen; if
                            // there is no launch intent or starting it throws, the manual
                            // instructions dialog is shown.
                            if (!result) {
                                Log.e(TAG, "sendReq返回false，可能原因: 1.微信未安装 2.包名未注册 3.签名错误")
                                // sendReq失败时尝试直接打开微信
                                try {
                                    // getLaunchIntentForPackage returns null when the package is
                                    // not installed or not visible to this app.
                                    val intent = packageManager.getLaunchIntentForPackage("com.tencent.mm")
                                    if (intent != null) {
                                        Log.d(TAG, "尝试直接启动微信...")
                                        startActivity(intent)
                                        Toast.makeText(this@PremiumActivity, "请在微信中完成支付", Toast.LENGTH_SHORT).show()
                                    } else {
                                        showManualPayDialog(wechatPayInfo.partnerId, wechatPayInfo.prepayId)
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "启动微信失败", e)
                                    showManualPayDialog(wechatPayInfo.partnerId, wechatPayInfo.prepayId)
                                }
                            }
                        } else {
                            Toast.makeText(this@PremiumActivity, "请先安装微信客户端", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        // Any exception while building or sending the request shows its message
                        // and then opens the manual dialog with the partner and prepay ids.
                        Log.e(TAG, "发送支付请求异常", e)
                        Toast.makeText(this@PremiumActivity, "调用微信支付失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        showManualPayDialog(wechatPayInfo.partnerId, wechatPayInfo.prepayId)
                    }
                }
            }

            // Transport failures are classified by substrings of the exception message; the
            // unknown-host and fallback cases share the same text.
            override fun onFailure(call: Call<ApiResponse<WechatPayInfo>>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "创建微信支付订单失败", t)
                
                val errorMessage = when {
                    t.message?.contains("JsonReader.setLenient") == true -> "服务器返回格式错误，请稍后再试"
                    t.message?.contains("UnknownHostException") == true -> "网络连接失败，请检查网络"
                    t.message?.contains("SocketTimeoutException") == true -> "服务器响应超时，请稍后再试"
                    else -> "网络连接失败，请检查网络"
                }
                Toast.makeText(this@PremiumActivity, errorMessage, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 创建支付宝APP支付订单
     */
    private fun createAlipayAppOrder() {
        // Uses the same two login gates as the WeChat flow, so a guest is redirected and a missing
        // stored user only gets a toast.
        if (sessionManager.isGuest) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, LoginActivity::class.java).apply {
                putExtra("SHOW_LOGIN", true)
            }
            startActivity(intent)
            return
        }

        val user = sessionManager.getUser()
        if (user == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // 显示加载提示
        val progressDialog = ProgressDialog(this).apply {
            setMessage("正在创建支付宝订单...")
            setCancelable(false)
            show()
        }

        Log.d(TAG, "创建支付宝APP支付订单 - 用户ID: ${user.id}, 产品ID: $selectedProductId")

        // Same payload as the WeChat order, the stored user id and selectedProductId, in the
        // Alipay request type.
        val orderRequest = AlipayOrderRequest(user.id, selectedProductId)
        val call = RetrofitClient.apiService.createAlipayAppOrder(orderRequest)

        call.enqueue(object : Callback<ApiResponse<AlipayOrderResponse>> {
            override fun onResponse(
                call: Call<ApiResponse<AlipayOrderResponse>>,
                response: Response<ApiResponse<AlipayOrderResponse>>
            ) {
                progressDialog.dismiss()

                Log.d(TAG, "支付宝APP支付API响应码: ${response.code()}")

                // Unlike the WeChat flow, success is checked first, and any non-2xx response goes
                // to error-body parsing.
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    Log.d(TAG, "支付宝APP支付API响应内容: $apiResponse")

                    // Only status 1 with data continues, and then its orderString is handed to the
                    // SDK unchanged.
                    if (apiResponse != null && apiResponse.status == 1 && apiResponse.data != null) {
                        val orderString = apiResponse.data.orderString
                        Log.d(TAG, "支付宝订单字符串: $orderString")

                        // 使用支付宝SDK唤起支付
                        invokeAlipayPay(orderString)
                    } else {
                        val errorMsg = apiResponse?.message ?: "创建支付宝订单失败"
                        Log.e(TAG, "API错误: $errorMsg")
                        Toast.makeText(this@PremiumActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    try {
                        val errorBody = response.errorBody()?.string()
                        Log.e(TAG, "错误响应: $errorBody")

                        // An empty or missing body becomes "{}", so the default message is shown;
                        // a non-JSON body falls into the catch below.
                        val errorJson = JSONObject(errorBody ?: "{}")
                        val message = errorJson.optString("message", "创建支付宝订单失败")
                        Toast.makeText(this@PremiumActivity, message, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Log.e(TAG, "解析错误响应失败", e)
                        Toast.makeText(this@PremiumActivity, "创建支付订单失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(
                call: Call<ApiResponse<AlipayOrderResponse>>,
                t: Throwable
            ) {
                progressDialog.dismiss()
                Log.e(TAG, "创建支付宝APP支付订单失败", t)
                // Matching is again on the exception message text, and both the unknown-host and
                // fallback cases show the same toast.
                val errorMessage = when {
                    t.message?.contains("UnknownHostException") == true -> "网络连接失败，请检查网络"
                    t.message?.contains("SocketTimeoutException") == true -> "服务器响应超时，请稍后再试"
                    else -> "网络连接失败，请检查网络"
                }
                Toast.makeText(this@PremiumActivity, errorMessage, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 调用支付宝SDK唤起支付
     */
    internal fun invokeAlipayPay(orderString: String) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread; both the result and
        // any exception are posted back with runOnUiThread because they touch UI.
        Thread {
            try {
                val alipay = PayTask(this)
                // The second argument asks the SDK to show its own loading indicator; the returned
                // map is read by handleAlipayResult.
                val result = alipay.payV2(orderString, true)
                Log.d(TAG, "支付宝支付结果: $result")

                runOnUiThread {
                    handleAlipayResult(result)
                }
            } catch (e: Exception) {
                Log.e(TAG, "支付宝支付异常", e)
                runOnUiThread {
                    Toast.makeText(this, "支付宝支付异常: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 处理支付宝支付结果
     */
    private fun handleAlipayResult(result: Map<String, String>) {
        // Reads resultStatus, result and memo from the SDK's map; any missing key gives null,
        // which falls to the else branch.
        val resultStatus = result["resultStatus"]
        val resultInfo = result["result"]
        val memo = result["memo"]

        Log.d(TAG, "支付宝支付结果 - resultStatus: $resultStatus, memo: $memo")

        // Only 9000 leads to a refresh, broadcast and finish; 6004 refreshes without any
        // follow-up, and every other code only shows a toast.
        when (resultStatus) {
            "9000" -> {
                // 支付成功
                Log.d(TAG, "支付宝支付成功")
                Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show()

                // 刷新用户信息，更新会员状态
                // The broadcast and finish wait until the user refresh ends, whether it succeeds
                // or fails. This way the stored user is updated before other screens react.
                refreshUserInfo {
                    // onComplete runs inside a Retrofit callback, so the UI work is posted to the
                    // main thread; finish closes the screen after the broadcast is sent.
                    runOnUiThread {
                        sendBroadcast(Intent("com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED"))
                        Toast.makeText(this@PremiumActivity, "会员已激活！", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
            "8000" -> {
                // 正在处理中
                Toast.makeText(this, "支付正在处理中，请稍后查看结果", Toast.LENGTH_LONG).show()
            }
            "4000" -> {
                // 订单支付失败
                Log.e(TAG, "支付宝支付失败: $memo")
                Toast.makeText(this, "支付失败: ${memo ?: "未知错误"}", Toast.LENGTH_SHORT).show()
            }
            "5000" -> {
                // 重复请求
                Toast.makeText(this, "重复请求，请勿重复操作", Toast.LENGTH_SHORT).show()
            }
            "6001" -> {
                // 用户取消
                Log.d(TAG, "用户取消支付宝支付")
                Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show()
            }
            "6002" -> {
                // 网络连接失败
                Toast.makeText(this, "网络连接失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
            }
            "6004" -> {
                // 支付结果未知
                Toast.makeText(this, "支付结果未知，请稍后查看订单状态", Toast.LENGTH_LONG).show()
                // 刷新用户信息确认是否支付成功
                refreshUserInfo { }
            }
            else -> {
                // 其他错误
                Toast.makeText(this, "支付异常: ${memo ?: resultStatus}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Offers three choices when WeChat could not be invoked directly: open WeChat and copy the ids
     * to the clipboard, check membership after paying, or cancel with a toast.
     */
    internal fun showManualPayDialog(partnerId: String?, prepayId: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("微信支付")
        builder.setMessage("订单已创建成功，请按以下步骤操作：\n\n1. 手动打开微信\n2. 点击\"发现\"->\"扫一扫\"\n3. 扫描订单二维码或手动输入订单号\n\n订单已生成，5分钟内有效")
        
        builder.setPositiveButton("手动打开微信") { _, _ ->
            try {
                val intent = packageManager.getLaunchIntentForPackage("com.tencent.mm")
                if (intent != null) {
                    // NEW_TASK starts WeChat in its own task instead of stacking it on this
                    // activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    Toast.makeText(this@PremiumActivity, "请在微信中完成支付", Toast.LENGTH_LONG).show()
                    
                    // 同时保存订单信息到剪贴板
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Null ids become empty strings so the copied text always has both labelled
                    // lines.
                    val clip = ClipData.newPlainText("微信订单号", "商户号: ${partnerId ?: ""}\n订单号: ${prepayId ?: ""}")
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@PremiumActivity, "订单信息已复制到剪贴板，支付完成后请返回app", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@PremiumActivity, "未安装微信，请先安装微信应用", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "打开微信失败", e)
                Toast.makeText(this@PremiumActivity, "无法打开微信: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        
        // The user's claim of payment is verified only by refreshing the user and reading
        // isMember; onComplete also runs when the refresh fails, so the check then reads the
        // previously stored user.
        builder.setNeutralButton("支付成功") { _, _ ->
            // 用户确认支付成功，刷新用户信息
            refreshUserInfo {
                runOnUiThread {
                    Toast.makeText(this@PremiumActivity, "正在验证支付结果...", Toast.LENGTH_SHORT).show()
                    // 检测会员是否已激活
                    val user = sessionManager.getUser()
                    // Only isMember equal to 1 counts as success; in that case the membership
                    // broadcast is sent and the screen closes.
                    if (user != null && user.isMember == 1) {
                        sendBroadcast(Intent("com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED"))
                        Toast.makeText(this@PremiumActivity, "支付成功！请退出APP后重进", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this@PremiumActivity, "尚未检测到支付成功，请稍后再试", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        
        // Cancelling only shows a toast; the order created on the server is left as it is.
        builder.setNegativeButton("取消") { _, _ ->
            Toast.makeText(this@PremiumActivity, "支付已取消", Toast.LENGTH_SHORT).show()
        }
        
        builder.create().show()
    }

    /**
     * Installs the handlers registered on wechatPayHelper; handleWechatPayResult forwards each
     * broadcast result to that same helper.
     */
    private fun setupWechatCallback() {
        wechatPayHelper.setPayCallback(object : WechatPayHelper.PayCallback {
            // Success follows the same path as Alipay's 9000 code: refresh the user, then
            // broadcast ACTION_MEMBERSHIP_UPDATED and finish on the UI thread.
            override fun onPaySuccess() {
                Log.d(TAG, "微信支付成功")
                // 刷新用户信息，更新会员状态
                refreshUserInfo {
                    runOnUiThread {
                        sendBroadcast(Intent("com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED"))
                        Toast.makeText(this@PremiumActivity, "微信支付成功！会员已激活", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }

            override fun onPayFailure(errorCode: Int, errorMsg: String) {
                Log.e(TAG, "微信支付失败: $errorCode, $errorMsg")
                // Posted to the UI thread so the toast works whichever thread the helper calls
                // from.
                runOnUiThread {
                    Toast.makeText(this@PremiumActivity, "微信支付失败: $errorMsg", Toast.LENGTH_SHORT).show()
                }
            }

            // Cancellation is reported with a toast only; the screen stays open so another option
            // can be tried.
            override fun onPayCancel() {
                Log.d(TAG, "微信支付取消")
                runOnUiThread {
                    Toast.makeText(this@PremiumActivity, "支付已取消", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 处理微信支付结果
     */
    private fun handleWechatPayResult(errCode: Int) {
        // Maps WeChat error codes: 0 goes to success, -2 to cancel, and -1 or any other value to
        // failure with a fixed message. For example, a broadcast with no errCode arrives as -1 and
        // is reported as a failure.
        Log.d(TAG, "处理微信支付结果: $errCode")

        when (errCode) {
            0 -> {
                // 支付成功
                wechatPayHelper.onPaySuccess()
            }
            -1 -> {
                // 支付失败
                wechatPayHelper.onPayFailure(errCode, "微信支付失败")
            }
            -2 -> {
                // 用户取消
                wechatPayHelper.onPayCancel()
            }
            else -> {
                // 其他错误
                wechatPayHelper.onPayFailure(errCode, "未知错误")
            }
        }
    }

    /**
     * Re-fetches the stored user by id and saves the result only when status is 1 and data is
     * present. onComplete runs after every response or transport failure, but if no user is stored
     * the method returns early and onComplete is never called.
     */
    private fun refreshUserInfo(onComplete: () -> Unit) {
        val user = sessionManager.getUser()
        if (user == null) {
            return
        }

        val userId = user.id
        val request = UserInfoRequest(userId)
        val call = RetrofitClient.apiService.getUserInfo(request)
        call.enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(
                call: Call<ApiResponse<User>>,
                response: Response<ApiResponse<User>>
            ) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()

                    if (apiResponse != null && apiResponse.status == 1 && apiResponse.data != null) {
                        val userInfo = apiResponse.data

                        sessionManager.saveUser(userInfo)
                        Log.d(TAG, "刷新用户信息成功")
                    } else {
                        Log.e(TAG, "刷新用户信息失败: ${apiResponse?.message}")
                    }
                } else {
                    Log.e(TAG, "网络请求失败: ${response.code()}")
                }
                // Called whether or not the refresh succeeded, so callers cannot tell from the
                // callback alone if the stored user changed.
                onComplete()
            }

            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                Log.e(TAG, "刷新用户信息失败", t)
                onComplete()
            }
        })
    }

    /**
     * Variant without a callback that passes the id directly to getUserInfo; on a successful
     * refresh it saves the user and sends the membership broadcast itself, and shows a toast only
     * when isMember is 1.
     */
    private fun refreshUserInfo() {
        val user = sessionManager.getUser()
        if (user != null) {
            val call = RetrofitClient.apiService.getUserInfo(user.id)
            call.enqueue(object : Callback<ApiResponse<User>> {
                override fun onResponse(
                    call: Call<ApiResponse<User>>,
                    response: Response<ApiResponse<User>>
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body()

                        if (apiResponse != null && apiResponse.status == 1 && apiResponse.data != null) {
                            sessionManager.saveUser(apiResponse.data)
                            // isMember and memberExpireTime are logged exactly as the server
                            // returned them.
                            Log.d(TAG, "用户信息刷新成功 - 会员状态: ${apiResponse.data.isMember}, 到期时间: ${apiResponse.data.memberExpireTime}")

                            // 发送广播通知会员状态已更新
                            runOnUiThread {
                                sendBroadcast(Intent("com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED"))
                                // The broadcast above is sent for every successful refresh, while
                                // this toast appears only for members.
                                if (apiResponse.data.isMember == 1) {
                                    Toast.makeText(this@PremiumActivity, "会员开通成功！", Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            Log.e(TAG, "刷新用户信息失败: ${apiResponse?.message}")
                        }
                    } else {
                        Log.e(TAG, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                    Log.e(TAG, "刷新用户信息失败", t)
                }
            })
        }
    }
}
