/*
 * Sends built accessibility events to KeywordDetectionService and treats a new GLOBAL_ACTION_BACK
 * as a block. Covered cases are listed keywords, combos with every word present, keywords beyond
 * the free allowance after membership ends, the app's own package, the master switch, and hidden
 * keywords gated by content_block and uninstall_protection. One test flips the main screen's
 * switches, which load hidden keywords from the API server that ApiStub starts.
 */
package com.mivonix.sanciguo

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.CompoundButton
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.service.KeywordDetectionService
import com.mivonix.sanciguo.utils.BlacklistManager
import com.mivonix.sanciguo.utils.SessionManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeywordDetectionServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private lateinit var service: KeywordDetectionService

    @Before
    fun setUp() {
        service = Robolectric.setupService(KeywordDetectionService::class.java)
        // The master switch is on for every test; ownPackageAndSwitchedOffFlagAreIgnored turns it
        // off to show that events are then ignored.
        BlacklistManager(app).setEnabled(true)
    }

    /** Another app's window event showing [text]; true when the service went back. */
    private fun blocks(text: String, pkg: String = "com.example.browser", wait: Boolean = true): Boolean {
        // Advancing the looper two seconds before each event clears any pause after the previous
        // back action, so checks stay independent. wait = false skips this to test that pause.
        if (wait) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val before = shadowOf(service).globalActionsPerformed.size
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.packageName = pkg
        event.text.add(text)
        service.onAccessibilityEvent(event)
        val actions = shadowOf(service).globalActionsPerformed
        // No new global action means the event was not blocked; any new one must be BACK.
        if (actions.size == before) return false
        assertEquals(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK, actions.last())
        return true
    }

    @Test
    fun listedKeywordAndFullComboBlock() {
        BlacklistManager.addKeyword(app, "西瓜视频", 0)
        // Two spaces still split the combo into 红色 and 蓝色. Both words must appear, but order and
        // position do not matter, so one word alone does not block.
        BlacklistManager.addKeyword(app, "红色  蓝色", 1)

        assertTrue(blocks("正在播放 西瓜视频 第一集"))
        assertEquals("检测到关键词「西瓜视频」，已拦截", ShadowToast.getTextOfLatestToast())
        // the same page's next event right after going back doesn't go back twice
        assertFalse(blocks("西瓜视频", wait = false))

        assertTrue(blocks("蓝色的天和红色的花"))
        assertFalse(blocks("只有红色"))
        assertFalse(blocks("普通页面"))
    }

    @Test
    fun keywordsBeyondFreeAllowanceDontBlockOnceMembershipEnds() {
        val session = SessionManager(app)
        session.saveUser(User(id = 1, isMember = 1, memberExpireTime = "2099-01-01 00:00:00"))
        // Four keywords against an allowance of three: once membership ends, only the last one
        // added stops blocking.
        listOf("关键一", "关键二", "关键三", "关键四").forEach { BlacklistManager.addKeyword(app, it, 0) }
        assertTrue(blocks("关键四"))

        session.saveUser(User(id = 1, isMember = 1, memberExpireTime = "2000-01-01 00:00:00"))
        assertFalse(blocks("关键四"))
        assertTrue(blocks("关键一"))
    }

    @Test
    fun ownPackageAndSwitchedOffFlagAreIgnored() {
        BlacklistManager.addKeyword(app, "西瓜视频", 0)
        // Events from this app's own package do not block, even when they contain a listed
        // keyword.
        assertFalse(blocks("西瓜视频", pkg = app.packageName))

        BlacklistManager(app).setEnabled(false)
        assertFalse(blocks("西瓜视频"))
    }

    @Test
    fun hiddenKeywordsBlockOnlyWhileTheirSwitchIsOn() {
        BlacklistManager.addBatchHiddenKeywords(app, listOf("测试"), 0)
        // Type 0 hidden keywords block only while content_block is on, and type 3 only while
        // uninstall_protection is on. Their toast names no keyword.
        BlacklistManager.addBatchHiddenKeywords(app, listOf("删除 应用"), 3)

        assertFalse(blocks("测试页面"))
        assertFalse(blocks("删除这个应用"))

        settings.edit().putBoolean("content_block", true).apply()
        assertTrue(blocks("测试页面"))
        // hidden keywords are not shown to the user
        assertEquals("检测到不良内容，已拦截", ShadowToast.getTextOfLatestToast())
        assertFalse(blocks("删除这个应用"))

        settings.edit().putBoolean("uninstall_protection", true).apply()
        assertTrue(blocks("删除这个应用"))
        // 删除 alone does not match the combo 删除 应用, because 应用 is missing.
        assertFalse(blocks("删除"))

        // Removing the content keywords leaves the uninstall ones still blocking.
        BlacklistManager(app).removeAllHiddenContentKeywords()
        assertFalse(blocks("测试页面"))
        assertTrue(blocks("删除这个应用"))
    }

    @Test
    fun mainScreenSwitchesLoadServerKeywordsThatBlock() {
        // uninstall protection is for members: make this account one in the stand-in's data
        ApiStub.signIn(app, memberUntil = "2099-01-01 00:00:00")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${KeywordDetectionService::class.java.name}")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CompoundButton>(R.id.switch_content_block).isChecked = true
        // Turning content blocking on fetches two hidden keywords from the server; awaitMain runs
        // the looper until they are stored.
        ApiStub.awaitMain { BlacklistManager.getHiddenKeywords(app).size == 2 }
        assertTrue(blocks("测试页面"))
        assertTrue(blocks("示例里的词语"))
        assertFalse(blocks("卸载"))

        main.findViewById<CompoundButton>(R.id.switch_uninstall_protection).isChecked = true
        // Uninstall protection adds two more, for four in all.
        ApiStub.awaitMain { BlacklistManager.getHiddenKeywords(app).size == 4 }
        assertTrue(blocks("卸载"))
        assertTrue(blocks("删除此应用"))

        main.findViewById<CompoundButton>(R.id.switch_content_block).isChecked = false
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(blocks("测试页面"))
        assertTrue(blocks("卸载"))

        // a failed keyword request turns content blocking off again and keeps the uninstall keywords
        ApiStub.editData { it.put("sensitive_keywords", 0) }
        main.findViewById<CompoundButton>(R.id.switch_content_block).isChecked = true
        ApiStub.awaitMain { ShadowToast.showedToast("获取敏感词列表失败，请检查网络连接") }
        ApiStub.editData { it.remove("sensitive_keywords") }
        assertFalse(settings.getBoolean("content_block", true))
        assertTrue(blocks("卸载"))
    }

    @Test
    fun enabledStateIsReadFromSystemList() {
        val resolver = app.contentResolver
        // The check reads ENABLED_ACCESSIBILITY_SERVICES, a colon-separated list of package/class
        // entries, and needs this service's full class name among them.
        assertFalse(KeywordDetectionService.isAccessibilityServiceEnabled(app))
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Service:${app.packageName}/com.mivonix.sanciguo.service.KeywordDetectionService")
        assertTrue(KeywordDetectionService.isAccessibilityServiceEnabled(app))
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Service")
        assertFalse(KeywordDetectionService.isAccessibilityServiceEnabled(app))
    }
}
