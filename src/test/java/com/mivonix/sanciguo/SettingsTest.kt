/*
 * Checks the settings screen under Robolectric: the username, membership line and version text,
 * the contact dialog, the update check against the app_version record in ApiStub's data, and the
 * logout refusal while the app lock runs. Membership cases are written straight into
 * SessionManager. Update cases edit the shared data, which restoreVersion resets after every test.
 * dateInDays builds the expiry timestamps that these tests and PremiumTest write.
 */
package com.mivonix.sanciguo

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.utils.AppLockTimerUtils
import com.mivonix.sanciguo.utils.SessionManager
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adds the days, fractions allowed, to now as milliseconds and formats the result in the default
 * locale and time zone; 10.5 days is 907,200,000 ms ahead.
 */
internal fun dateInDays(days: Double): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + (days * 86_400_000).toLong()))

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var user: User

    @Before
    fun setUp() {
        user = ApiStub.signIn(context)
    }

    // The data file outlives a test, so the version edits below are undone after each one.
    @After
    fun restoreVersion() = ApiStub.editData { it.getJSONObject("app_version").put("versionCode", 1).put("isForce", false) }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsUsernameVipStateAndVersion() {
        val states = listOf(
            null to "非VIP用户",
            dateInDays(10.5) to "VIP剩余：10天",
            dateInDays(4000.0) to "永久会员",
            dateInDays(-1.0) to "VIP已过期",
        )
        for ((expire, shown) in states) {
            // Saved only in the local session, not on the server; a null expiry means a
            // non-member, with isMember 0.
            SessionManager(context).saveUser(user.copy(isMember = if (expire == null) 0 else 1, memberExpireTime = expire))
            val settings = open()
            assertEquals(user.username, settings.text(R.id.tv_username))
            // 10.5 days left shows 10, 4000 days counts as permanent, and one day past shows
            // expired.
            assertEquals(shown, settings.text(R.id.tv_vip_time))
            assertEquals("版本 1.0", settings.text(R.id.tv_version))
        }
    }

    @Test
    fun contactDialogOpens() {
        open().findViewById<View>(R.id.option_contact_us).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("QQ号：123456789", shadowOf(dialog).message.toString())
    }

    @Test
    fun updateCheckShowsNewerVersionThenSaysLatest() {
        ApiStub.editData {
            it.put("app_version", JSONObject().put("versionCode", 2).put("versionName", "1.1")
                .put("updateContent", "修复了若干问题").put("downloadUrl", "https://example.com/app.apk").put("isForce", true))
        }
        val settings = open()
        settings.findViewById<View>(R.id.option_check_update).performClick()
        ApiStub.awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 1.1", shadowOf(dialog).title.toString())
        assertEquals("修复了若干问题", shadowOf(dialog).message.toString())
        // isForce true makes the dialog not cancelable.
        assertFalse(shadowOf(dialog).isCancelable)

        // The positive button starts an ACTION_VIEW with the download address as its data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.com/app.apk"), started.data)
        assertTrue("a forced update stays open", dialog.isShowing)

        // versionCode back to 1 means no newer version, so the same check gives a toast instead of
        // a dialog.
        ApiStub.editData { it.getJSONObject("app_version").put("versionCode", 1) }
        settings.findViewById<View>(R.id.option_check_update).performClick()
        ApiStub.awaitMain { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
    }

    @Test
    fun logoutRefusedDuringAppLock() {
        AppLockTimerUtils.setAppLockTimer(context, 0, 1, 0)
        val settings = open()
        // With the app lock active, logout shows a refusal dialog, keeps the session and leaves
        // the screen open.
        settings.findViewById<View>(R.id.option_logout).performClick()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.startsWith("应用锁定期间无法退出登录"))
        assertTrue(SessionManager(context).isLoggedIn)
        assertFalse(settings.isFinishing)
    }
}
