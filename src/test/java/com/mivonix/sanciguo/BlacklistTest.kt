/*
 * Drives BlacklistActivity and BlacklistManager through several cases: adding keywords and combos
 * through the dialog, and switching between the keyword and combo lists. It also covers delete
 * confirmation refused during an app lock, the free allowance that leads to PremiumActivity, and
 * how expired membership deactivates or removes items beyond that allowance. Membership is set by
 * saving a User whose expiry is far ahead or long past.
 */
package com.mivonix.sanciguo

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.utils.AppLockTimerUtils
import com.mivonix.sanciguo.utils.BlacklistManager
import com.mivonix.sanciguo.utils.MembershipUtils
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.utils.VipServiceManager
import com.mivonix.sanciguo.utils.WallpaperGuardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlacklistTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * isMember is always 1 here, so vip() and expiredVip() differ only in whether the expiry time
     * is still ahead.
     */
    private fun user(expire: String?) = User(id = 1, username = "u", isMember = 1, memberExpireTime = expire)
    private fun vip() = SessionManager(app).saveUser(user("2099-01-01 00:00:00"))
    private fun expiredVip() = SessionManager(app).saveUser(user("2000-01-01 00:00:00"))

    private fun open() = Robolectric.buildActivity(BlacklistActivity::class.java).setup().get()

    /** Texts of the list's rows as shown. */
    private fun Activity.rows(): List<String> {
        // List updates are posted, so the looper is drained first. An explicit 1080x1920 measure
        // and layout then makes the RecyclerView bind its visible rows.
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // a removed row stays a child while it animates out, without an adapter position
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .map { it.findViewById<TextView>(R.id.tv_keyword).text.toString() }
    }

    /** Opens the add dialog with the + button, types [text] and taps add. */
    private fun Activity.add(text: String): Dialog {
        findViewById<View>(R.id.fab_add).performClick()
        // The dialog is read after the click, so it is the one the + button just opened. If it is
        // still showing after add, the input was refused.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_keyword).setText(text)
        dialog.findViewById<View>(R.id.btn_add).performClick()
        return dialog
    }

    @Test
    fun addKeywordAndComboThenSwitchLists() {
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty_view).visibility)

        // Whitespace-only input is refused with a toast and keeps the dialog open; accepted input
        // closes it.
        assertTrue(screen.add("  ").isShowing)
        assertEquals("关键词不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.add("西瓜视频").isShowing)
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("西瓜视频"), screen.rows())

        // card_right shows the combo list, which starts empty even though the keyword list has an
        // entry.
        screen.findViewById<View>(R.id.card_right).performClick()
        assertEquals(emptyList<String>(), screen.rows())
        // every word of a combo must be long enough
        assertTrue(screen.add("红色 ab").isShowing)
        assertEquals("每个词语至少需要2个汉字/韩文/日文或3个英文字母/数字", ShadowToast.getTextOfLatestToast())
        // "ab" has only two letters and fails the rule; "abc" has three and passes, and 红色 already
        // has two Chinese characters.
        assertFalse(screen.add("红色 abc").isShowing)
        assertEquals(listOf("红色 abc"), screen.rows())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.empty_view).visibility)

        screen.findViewById<View>(R.id.card_left).performClick()
        assertEquals(listOf("西瓜视频"), screen.rows())
        // The combo added through the dialog is read back from BlacklistManager, so the screen
        // saves to the same store.
        assertEquals(listOf("红色 abc"), BlacklistManager.getComboBlacklist(app).map { it.content })
    }

    @Test
    fun deleteNeedsConfirmationAndIsRefusedDuringAppLock() {
        BlacklistManager.addKeyword(app, "西瓜视频", 0)
        // With an app lock timer set, delete shows the lock dialog instead of a confirmation, and
        // the keyword stays.
        AppLockTimerUtils.setAppLockTimer(app, 0, 1, 0)
        val screen = open()
        screen.rows()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        val lockDialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(screen.getString(R.string.app_lock_active_title), shadowOf(lockDialog).title)
        assertEquals(1, BlacklistManager.getBlacklist(app).size)

        AppLockTimerUtils.clearLockStatus(app)
        list.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(emptyList<String>(), screen.rows())
        assertTrue(BlacklistManager.getBlacklist(app).isEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun pastFreeAllowanceOpensPremiumScreen() {
        // Two keywords plus one combo make three items in both lists together, which reaches the
        // free allowance. The + button then shows a toast and opens PremiumActivity without a
        // dialog.
        listOf("关键一", "关键二").forEach { BlacklistManager.addKeyword(app, it, 0) }
        BlacklistManager.addKeyword(app, "组合 词语", 1)
        val screen = open()
        screen.findViewById<View>(R.id.fab_add).performClick()
        assertEquals("关键词数量已达上限，升级VIP无限制添加", ShadowToast.getTextOfLatestToast())
        assertEquals(PremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun bannerCountsKeywordsInactiveAfterMembershipEnds() {
        vip()
        listOf("关键一", "关键二", "关键三", "关键四", "关键五").forEach { assertTrue(BlacklistManager.addKeyword(app, it, 0)) }
        assertEquals(View.GONE, open().findViewById<View>(R.id.status_banner).visibility)

        // After expiry, five keywords against an allowance of three leave two inactive, and the
        // banner reports that count.
        expiredVip()
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.status_banner).visibility)
        assertEquals("您有2个关键词未激活，升级VIP可激活全部关键词",
            screen.findViewById<TextView>(R.id.tv_status_message).text.toString())
        // newest first; the two added last are the inactive ones
        assertEquals(listOf("关键五 (未激活)", "关键四 (未激活)", "关键三", "关键二", "关键一"), screen.rows())
    }

    @Test
    fun activationAllowanceAndCleanupRules() {
        vip()
        BlacklistManager.addKeyword(app, "关键一", 0)
        BlacklistManager.addKeyword(app, "组合 词语", 1)
        BlacklistManager.addKeyword(app, "关键二", 0)
        BlacklistManager.addKeyword(app, "组合 其他", 1)
        // A duplicate of an existing keyword is refused, and addKeyword returns false.
        assertFalse(BlacklistManager.addKeyword(app, "关键一", 0))
        BlacklistManager.updateActivationStatus(app)
        assertEquals(0, BlacklistManager.getInactiveKeywordsCount(app))

        // the allowance counts both lists together, in the order they were added
        expiredVip()
        // Items were added as keyword, combo, keyword, combo. With three allowed, only the fourth
        // (组合 其他) becomes inactive.
        BlacklistManager.updateActivationStatus(app)
        assertEquals(1, BlacklistManager.getInactiveKeywordsCount(app))
        // The combo list reads newest first, so the inactive later combo comes before the active
        // one.
        assertEquals(listOf("组合 其他" to false, "组合 词语" to true),
            BlacklistManager.getComboBlacklist(app).map { it.content to it.isActive })
        // At the allowance nothing more can be added, not even a new single keyword.
        assertFalse(BlacklistManager.canAddMoreBlacklistItems(app))
        assertFalse(BlacklistManager.addKeyword(app, "关键三", 0))

        // Cleanup deletes inactive items, leaving one combo and both keywords, all active.
        BlacklistManager.cleanupExcessKeywords(app)
        assertEquals(listOf("组合 词语"), BlacklistManager.getComboBlacklist(app).map { it.content })
        assertEquals(2, BlacklistManager.getBlacklist(app).size)
        assertEquals(0, BlacklistManager.getInactiveKeywordsCount(app))
    }

    @Test
    fun membershipNeedsFlagAndFutureExpiry() {
        // An active member needs isMember 1 and an expiry that parses and lies in the future. A
        // null, unparsable or past time, a zero flag or a null user all fail.
        assertTrue(MembershipUtils.isActiveMember(user("2099-01-01 00:00:00")))
        assertFalse(MembershipUtils.isActiveMember(user("2000-01-01 00:00:00")))
        assertFalse(MembershipUtils.isActiveMember(user(null)))
        assertFalse(MembershipUtils.isActiveMember(user("soon")))
        assertFalse(MembershipUtils.isActiveMember(user("2099-01-01 00:00:00").copy(isMember = 0)))
        assertFalse(MembershipUtils.isActiveMember(null))
    }

    @Test
    fun stoppingVipServicesEndsWallpaperGuardAndUninstallProtection() {
        val settings = app.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
        settings.edit().putBoolean("uninstall_protection", true).putBoolean("content_block", true).apply()
        BlacklistManager.addBatchHiddenKeywords(app, listOf("测试"), 0)
        // Only the keyword added with type 2 is expected to go, so 测试 (type 0) remains after
        // stopping.
        BlacklistManager.addBatchHiddenKeywords(app, listOf("卸载"), 2)
        // The call returns true, so the guard flag is on before stopAllVipServices clears it.
        assertTrue(WallpaperGuardManager.startWallpaperGuard(app))

        VipServiceManager.stopAllVipServices(app, false)
        assertFalse(WallpaperGuardManager.isWallpaperGuardEnabled(app))
        assertFalse(settings.getBoolean("uninstall_protection", true))
        assertTrue(settings.getBoolean("content_block", false))
        assertEquals(listOf("测试"), BlacklistManager.getHiddenKeywords(app).map { it.content })
    }
}
