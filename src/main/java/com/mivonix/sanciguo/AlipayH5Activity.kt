/*
 * Shows a payment page in a WebView, passes Alipay scheme and intent links to other apps, and
 * checks page URLs to decide when the payment has ended. onCreate reads the page URL and order
 * number from the launching intent, then finds the views, configures the WebView and loads the
 * page, in that order. Each navigation goes first through handleAlipayUrl and then through
 * checkPaymentResult, and each finished page goes through checkPaymentResult too. The caller gets
 * the outcome as an activity result: RESULT_OK with the order_no extra on success, or
 * RESULT_CANCELED.
 */
package com.mivonix.sanciguo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class AlipayH5Activity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Required launch extra; an empty value makes onCreate show a toast and finish before any view
     * is set up.
     */
    private var paymentUrl: String = ""
    /**
     * Optional launch extra that falls back to empty; it is returned when the return URL has no
     * out_trade_no, or when only the generic success check matches.
     */
    private var orderNo: String = ""
    /**
     * Set only by handlePaymentSuccess; lets onBackPressed finish directly instead of going back
     * in history or reporting a cancel.
     */
    private var paymentCompleted = false
    
    companion object {
        private const val TAG = "AlipayH5Activity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_alipay_h5)
        
        // 获取传入的参数
        paymentUrl = intent.getStringExtra("payment_url") ?: ""
        orderNo = intent.getStringExtra("order_no") ?: ""
        
        // finish() does not end onCreate by itself, so the return is what keeps the views and
        // WebView from being set up for an empty URL.
        if (paymentUrl.isEmpty()) {
            Toast.makeText(this, "支付链接无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // Order matters: setupWebView uses the views found by initViews, and the clients must be
        // attached before loadPaymentPage so that the first load reaches onPageStarted and
        // onPageFinished.
        initViews()
        setupWebView()
        loadPaymentPage()
    }
    
    private fun initViews() {
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
    }

    
    private fun setupWebView() {
        webView.settings.apply {
            // Scripts and DOM storage are enabled, and the WebView's default user agent is
            // replaced by a fixed mobile browser string.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36"
        }
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                Log.d(TAG, "页面开始加载: $url")
            }
            
            // Checking here as well as in shouldOverrideUrlLoading also catches result URLs that
            // load without passing through that callback, such as the initial page.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                Log.d(TAG, "页面加载完成: $url")
                
                // 检查是否是支付结果页面
                checkPaymentResult(url)
            }
            
            // Returning true stops the WebView from loading the URL itself. Alipay links are
            // checked first, so a URL that matches both checks is handed off and is never read as
            // a payment result.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: ""
                Log.d(TAG, "URL跳转: $url")
                
                return when {
                    // 支付宝相关链接交由系统或支付宝应用处理
                    handleAlipayUrl(url) -> true
                    // 检查是否是支付结果页面
                    checkPaymentResult(url) -> true
                    else -> false
                }
            }
            
            // With this request-based overload the callback can fire for failed subresources as
            // well as the main page, so the toast may appear while the page still shows.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.e(TAG, "WebView加载错误: ${error?.description}")
                progressBar.visibility = View.GONE
                Toast.makeText(this@AlipayH5Activity, "页面加载失败", Toast.LENGTH_SHORT).show()
            }
        }
        
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100 and is copied straight into the bar.
                progressBar.progress = newProgress
            }
            
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Log.d(TAG, "JS Alert: $message")
                // Only logs; the superclass still handles the alert, so the page keeps its default
                // dialog behaviour.
                return super.onJsAlert(view, url, message, result)
            }
        }
    }
    
    private fun loadPaymentPage() {
        Log.d(TAG, "加载支付页面: $paymentUrl")
        webView.loadUrl(paymentUrl)
    }
    

    
    private fun handleAlipayUrl(url: String): Boolean {
        return try {
            if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
                // 直接调用系统处理支付宝URL Scheme
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                return true
            }
            when {
                // 检查是否包含Intent相关的支付宝链接
                url.startsWith("intent://") -> handleIntentUrl(url)
                // 检查是否是支付宝官方的跳转链接（包含platformapi）
                url.contains("alipay") && (url.contains("platformapi") || url.contains("startApp")) -> handleIntentUrl(url)
                else -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理支付宝URL失败: $url", e)
            tryOpenAlipayApp()
        }
    }
    
    private fun handleIntentUrl(url: String): Boolean {
        return try {
            // 处理Intent格式的支付宝链接
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // 只允许打开可由浏览器调起的外部页面，不允许指定具体组件
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // The selector is cleared too, because when a selector is set the system resolves it
            // in place of the intent itself.
            intent.component = null
            intent.selector = null
            // Passing flags 0 only checks that some activity matches. If none does, the fallback
            // tries the installed app, then the store, then a web page.
            if (packageManager.resolveActivity(intent, 0) != null) {
                startActivity(intent)
                true
            } else {
                tryOpenAlipayApp()
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析Intent URL失败: $url", e)
            tryOpenAlipayApp()
        }
    }
    
    /**
     * Returns true once something has been launched: the first package in the list that has a
     * launch intent, else the store listing, else a web page if the store intent throws. Returns
     * false only when the web page launch also throws and the outer catch handles it.
     */
    private fun tryOpenAlipayApp(): Boolean {
        return try {
            // 尝试启动支付宝应用
            val possibleAlipayPackages = arrayOf(
                "com.eg.android.AlipayGphone",  // 支付宝
                "com.alipay.android.app"       // 支付宝（旧版）
            )
            
            // Tried in array order; a package that is not installed gives a null launch intent,
            // and the loop moves on.
            for (packageName in possibleAlipayPackages) {
                try {
                    val intent = packageManager.getLaunchIntentForPackage(packageName)
                    if (intent != null) {
                        startActivity(intent)
                        return true
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "尝试打开 $packageName 失败")
                }
            }
            
            // 如果都没有找到，提示用户安装支付宝
            Toast.makeText(this, "请安装支付宝客户端完成支付", Toast.LENGTH_LONG).show()
            
            // 或者跳转到应用商店
            try {
                // If no app handles market URIs, startActivity throws and the browser intent below
                // is tried instead.
                val marketIntent = Intent(
                    Intent.ACTION_VIEW, 
                    Uri.parse("market://details?id=com.eg.android.AlipayGphone")
                )
                startActivity(marketIntent)
            } catch (e: Exception) {
                // 如果没有应用商店，打开浏览器
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://mobile.alipay.com/index.htm")
                )
                startActivity(webIntent)
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "打开支付宝应用失败", e)
            Toast.makeText(this, "无法打开支付宝，请手动完成支付", Toast.LENGTH_SHORT).show()
            false
        }
    }
    
    /**
     * Returns true only after a success or cancel handler has called finish, which tells
     * shouldOverrideUrlLoading to stop the navigation. A URL containing alipay_return.php is
     * parsed for its query fields; any other URL containing success or either Chinese success word
     * counts as paid, using the launch order number.
     */
    private fun checkPaymentResult(url: String?): Boolean {
        if (url == null) return false
        
        Log.d(TAG, "检查支付结果URL: $url")
        
        return when {
            // 检查是否是支付宝返回页面
            url.contains("alipay_return.php") -> {
                val uri = Uri.parse(url)
                val outTradeNo = uri.getQueryParameter("out_trade_no")
                val tradeNo = uri.getQueryParameter("trade_no")
                val totalAmount = uri.getQueryParameter("total_amount")
                val tradeStatus = uri.getQueryParameter("trade_status")
                
                Log.d(TAG, "支付返回详情:")
                Log.d(TAG, "- 订单号: $outTradeNo")
                Log.d(TAG, "- 支付宝交易号: $tradeNo")
                Log.d(TAG, "- 金额: $totalAmount")
                Log.d(TAG, "- 状态: $tradeStatus")
                
                // 检查支付是否成功
                val isSuccess = when {
                    // Checked from top to bottom. With trade_no and total_amount present, the
                    // result is success even if trade_status is TRADE_CLOSED. With no trade_no and
                    // TRADE_CLOSED, it is a cancel. With no fields at all, the else branch reports
                    // success.
                    !tradeNo.isNullOrEmpty() && !totalAmount.isNullOrEmpty() -> {
                        Log.d(TAG, "检测到支付成功 - 有交易号和金额")
                        true
                    }
                    tradeStatus == "TRADE_SUCCESS" || tradeStatus == "TRADE_FINISHED" -> {
                        Log.d(TAG, "检测到支付成功 - 状态确认")
                        true
                    }
                    tradeStatus == "TRADE_CLOSED" -> {
                        Log.d(TAG, "检测到支付关闭")
                        handlePaymentCancel()
                        // This return exits checkPaymentResult with true straight after the cancel
                        // handler, so the success handling below is skipped.
                        return true
                    }
                    else -> {
                        // 如果都没有明确的失败标识，假定为成功（让服务器做最终确认）
                        Log.d(TAG, "跳转到返回页面，假定支付成功，等待服务器确认")
                        true
                    }
                }
                
                if (isSuccess) {
                    // Uses out_trade_no from the return URL; the launch extra is used only when
                    // that parameter is missing.
                    handlePaymentSuccess(outTradeNo ?: orderNo)
                    true
                } else {
                    false
                }
            }
            // 检查是否包含支付成功的标识
            url.contains("success") || url.contains("完成") || url.contains("成功") -> {
                // A plain substring match on the whole URL, so the word may sit anywhere in it,
                // the query string included.
                handlePaymentSuccess(orderNo)
                true
            }
            else -> false
        }
    }
    
    /**
     * The parameter shadows the orderNo field, so the value sent back is whatever the caller
     * passed in.
     */
    private fun handlePaymentSuccess(orderNo: String) {
        Log.d(TAG, "支付成功 - 订单号: $orderNo")
        paymentCompleted = true
        
        // The result must be set before finish for the launching activity to receive it.
        val resultIntent = Intent()
        resultIntent.putExtra("order_no", orderNo)
        setResult(Activity.RESULT_OK, resultIntent)
        
        Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show()
        finish()
    }
    
    private fun handlePaymentCancel() {
        Log.d(TAG, "支付取消")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
    
    private fun handlePaymentFailure() {
        Log.d(TAG, "支付失败")
        setResult(Activity.RESULT_FIRST_USER) // 自定义失败码
        finish()
    }
    
    /**
     * Back first goes through the WebView's history; only on the first page does back count as a
     * cancel.
     */
    override fun onBackPressed() {
        if (paymentCompleted) {
            // 支付已完成，直接关闭页面
            Log.d(TAG, "支付已完成，直接关闭页面")
            finish()
        } else if (webView.canGoBack()) {
            // 可以返回上一页
            webView.goBack()
        } else {
            // 用户主动返回，认为是取消支付
            Log.d(TAG, "用户主动返回，视为取消支付")
            handlePaymentCancel()
        }
    }
    
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Activity恢复，可能从支付宝应用返回")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // This check is needed for the early finish in onCreate, where webView is never assigned.
        if (::webView.isInitialized) webView.destroy()
    }
}
