/*
 * Checks the premium purchase flow under Robolectric against the products and orders ApiStub
 * serves: prices on the radio buttons, order creation for each payment route, the WeChat result
 * screen and the Alipay web page screen. Each test signs in a fresh user, and effects on the
 * server side are read straight from ApiStub's data file, filtered to that user. The payment SDK
 * classes in this build never complete a payment, so the tests see only unpaid or cancelled
 * outcomes, or membership the test writes itself. Results that arrive asynchronously are waited
 * for with ApiStub.awaitMain.
 */
package com.mivonix.sanciguo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.wxapi.WXPayEntryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var user: User

    @Before
    fun setUp() {
        // The returned user's id filters the orders, and its username finds the stored record to
        // edit.
        user = ApiStub.signIn(context)
    }

    /** Opens the premium screen and waits until the server's products are on its radio buttons. */
    private fun openPremium(): PremiumActivity {
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // Products load asynchronously; the wait ends once the last radio button carries a price.
        ApiStub.awaitMain { premium.findViewById<RadioButton>(R.id.radio_permanent).text.startsWith("¥") }
        return premium
    }

    /**
     * Parses the whole data file and keeps only this user's orders, so single() below also asserts
     * that the flow wrote exactly one.
     */
    private fun ordersOfUser() = JSONObject(ApiStub.dataFile.readText()).getJSONArray("orders")
        .let { orders -> (0 until orders.length()).map { orders.getJSONObject(it) } }
        .filter { it.getInt("user_id") == user.id }

    /**
     * Type 5 matches COMMAND_PAY_BY_WX; the WeChat factory in this build hands exactly these two
     * extras to the screen as its response.
     */
    private fun openWechatResult(errCode: Int) = Robolectric.buildActivity(
        WXPayEntryActivity::class.java,
        Intent(context, WXPayEntryActivity::class.java).putExtra("type", 5).putExtra("errCode", errCode),
    ).setup().get()

    @Test
    fun listsServerProductsWithPrices() {
        val premium = openPremium()
        val texts = listOf(R.id.radio_monthly, R.id.radio_yearly, R.id.radio_permanent)
            .map { premium.findViewById<RadioButton>(it).text.toString() }
        // Prices show two decimals, in monthly, yearly, permanent order.
        assertEquals(listOf("¥19.90 / 月度会员", "¥99.00 / 年度会员", "¥199.00 / 永久会员"), texts)
    }

    @Test
    fun wechatPayCreatesOrderAndSaysWechatMissing() {
        val premium = openPremium()
        premium.findViewById<View>(R.id.radio_yearly).performClick()
        premium.findViewById<View>(R.id.btn_wechat).performClick()
        ApiStub.awaitMain { ShadowToast.getTextOfLatestToast() == "请先安装微信客户端" }
        val order = ordersOfUser().single()
        assertEquals("wechat", order.getString("payment_type"))
        // Selecting the yearly button gives product 3, and the order is recorded as unpaid even
        // though WeChat isn't installed.
        assertEquals(3, order.getInt("product_id"))
        assertEquals("unpaid", order.getString("status"))
    }

    @Test
    fun alipayCreatesOrderAndShowsUnpaidResult() {
        val premium = openPremium()
        premium.findViewById<View>(R.id.btn_activate_now).performClick()
        ApiStub.awaitMain { ShadowToast.getTextOfLatestToast()?.startsWith("支付失败") == true }
        val order = ordersOfUser().single()
        assertEquals("alipay", order.getString("payment_type"))
        // With no button chosen, the order is for product 2; PayTask here always answers status
        // 4000, so the user stays a non-member and the screen stays open.
        assertEquals(2, order.getInt("product_id"))
        assertEquals(0, SessionManager(context).user!!.isMember)
        assertFalse(premium.isFinishing)
    }

    @Test
    fun wechatResultScreenBroadcastsFinishesAndRefreshesOnSuccess() {
        val premium = openPremium()
        // errCode -2 is a cancel: the result screen finishes and shows its toast, but the premium
        // screen stays.
        val cancelled = openWechatResult(-2)
        assertTrue(cancelled.isFinishing)
        ApiStub.awaitMain { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        assertFalse(premium.isFinishing)

        // Only the test marks the user paid on the stand-in server.
        ApiStub.editData { ApiStub.storedUser(it, user.username).put("is_member", 1).put("member_expire_time", dateInDays(30.0)) }
        // errCode 0, after the server record became a member: the result is broadcast, and the
        // premium screen refreshes the user and finishes.
        val paid = openWechatResult(0)
        assertTrue(paid.isFinishing)
        val result = shadowOf(context).broadcastIntents.last { it.action == "com.mivonix.sanciguo.ACTION_WECHAT_PAY_RESULT" }
        assertEquals(0, result.getIntExtra("errCode", -1))
        ApiStub.awaitMain { SessionManager(context).user!!.isMember == 1 && premium.isFinishing }
    }

    @Test
    fun alipayH5LoadsUrlAndReturnUrlFinishesWithResult() {
        val url = "https://openapi.alipay.com/gateway.do?out_trade_no=ALI1"
        val intent = Intent(context, AlipayH5Activity::class.java).putExtra("payment_url", url).putExtra("order_no", "ALI1")
        val h5 = Robolectric.buildActivity(AlipayH5Activity::class.java, intent).setup().get()
        val webView = h5.findViewById<WebView>(R.id.webview)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // Simulates the page reaching the return address; a success status there finishes the
        // screen with RESULT_OK and the order number.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://pay.example/alipay_return.php?out_trade_no=ALI1&trade_status=TRADE_SUCCESS")
        assertTrue(h5.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(h5).resultCode)
        assertEquals("ALI1", shadowOf(h5).resultIntent.getStringExtra("order_no"))
    }

    @Test
    fun alipayH5BackCancelsAndMissingUrlIsRefused() {
        val intent = Intent(context, AlipayH5Activity::class.java).putExtra("payment_url", "https://openapi.alipay.com/gateway.do")
        val h5 = Robolectric.buildActivity(AlipayH5Activity::class.java, intent).setup().get()
        h5.onBackPressed()
        assertTrue(h5.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(h5).resultCode)

        // Without payment_url the screen finishes at once with a toast.
        val refused = Robolectric.buildActivity(AlipayH5Activity::class.java).setup()
        assertTrue(refused.get().isFinishing)
        assertEquals("支付链接无效", ShadowToast.getTextOfLatestToast())
        refused.destroy()
    }
}
