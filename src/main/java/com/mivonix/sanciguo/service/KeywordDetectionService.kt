/*
 * Accessibility service that presses Back when text in another app's window matches a block rule.
 * Each event is skipped if it is null or from this package, if the blacklist switch is off, or if
 * it falls within the one-second cooldown. Otherwise the event text and a capped walk of the
 * window's node tree are joined into one string. findMatch checks active user keywords and combos
 * first, then the hidden keywords, which the content_block and uninstall_protection settings gate,
 * and returns the toast text. Connecting the service turns the blacklist switch on.
 */
package com.mivonix.sanciguo.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import com.mivonix.sanciguo.model.BlockRule
import com.mivonix.sanciguo.utils.BlacklistManager

/**
 * 关键词屏蔽无障碍服务：黑名单功能开启时读取其他应用窗口的文字，
 * 命中生效的用户关键词/组合词，或（对应开关开启时）隐藏的内容屏蔽/防卸载关键词，就执行返回并提示。
 * 本应用自己的界面会列出关键词，所以不检查本应用。
 */
class KeywordDetectionService : AccessibilityService() {

    companion object {
        private const val TAG = "KeywordDetection"
        /** 拦截后这段时间内不再拦截，避免同一页面的多个事件连续返回多次 */
        private const val BLOCK_INTERVAL_MS = 1000L
        /**
         * This caps the nodes visited by one collectText walk, which bounds the work on very large
         * view trees.
         */
        private const val MAX_NODES = 500

        /** 系统设置中是否已开启本服务 */
        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val expected = ComponentName(context, KeywordDetectionService::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            // The setting is a colon-separated list of flattened component names. Each entry is
            // unflattened and compared, so both the short and the full class-name forms match.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
        }
    }

    /**
     * Starting one interval in the past lets the first match block, even when uptimeMillis is
     * still below 1000 right after boot.
     */
    private var lastBlockTime = -BLOCK_INTERVAL_MS

    /** 服务开启即开启黑名单功能；服务关闭时由 AccessibilityStatusReceiver 关闭 */
    override fun onServiceConnected() {
        super.onServiceConnected()
        // A BlacklistManager is built per call; it only wraps the application context and its
        // preferences.
        BlacklistManager(this).setEnabled(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return
        if (!BlacklistManager(this).isEnabled()) return
        // uptimeMillis does not move with wall-clock changes, so changing the time does not affect
        // the cooldown.
        if (SystemClock.uptimeMillis() - lastBlockTime < BLOCK_INTERVAL_MS) return

        val text = collectText(event)
        if (text.isBlank()) return

        val message = findMatch(text) ?: return
        // The timestamp is set only after a match, so non-matching events never start the
        // cooldown.
        lastBlockTime = SystemClock.uptimeMillis()
        Log.d(TAG, "拦截 $pkg: $message")
        performGlobalAction(GLOBAL_ACTION_BACK)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onInterrupt() {
    }

    /** 事件文字加上窗口节点的文字 */
    private fun collectText(event: AccessibilityEvent): String {
        val sb = StringBuilder()
        event.text.forEach { sb.append(it).append('\n') }
        event.contentDescription?.let { sb.append(it).append('\n') }
        // rootInActiveWindow may throw or be null; the event's source node is the fallback, so
        // some tree is still scanned.
        val root = try { rootInActiveWindow } catch (e: Exception) { null } ?: event.source
        // The one-element array is a counter shared by the whole recursion, so MAX_NODES limits
        // the total, not each branch.
        if (root != null) appendNodeText(root, sb, intArrayOf(0))
        return sb.toString()
    }

    private fun appendNodeText(node: AccessibilityNodeInfo, sb: StringBuilder, count: IntArray) {
        // With the post-increment, a node is visited only when the count before it is below
        // MAX_NODES, so at most 500 nodes add text.
        if (count[0]++ >= MAX_NODES) return
        node.text?.let { sb.append(it).append('\n') }
        node.contentDescription?.let { sb.append(it).append('\n') }
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { appendNodeText(it, sb, count) }
        }
    }

    /** 返回拦截提示；没有命中返回 null */
    private fun findMatch(text: String): String? {
        // userLists has already set isActive from VIP status, so free users match only their
        // earliest FREE_LIMIT items.
        val userItems = BlacklistManager.userLists(this).let { (keywords, combos) -> keywords + combos }
        // Keywords precede combos in the joined list, so a keyword hit wins when both match; each
        // item's own type selects the BlockRule mode.
        userItems.filter { it.isActive }.firstOrNull { BlockRule(it.id, it.content, it.type).matches(text) }
            ?.let { return "检测到关键词「${it.content}」，已拦截" }

        val settings = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val contentBlock = settings.getBoolean("content_block", false)
        val uninstallProtection = settings.getBoolean("uninstall_protection", false)
        for (item in BlacklistManager.getHiddenKeywords(this)) {
            // Types 0 and 1 follow the content_block setting and 2 and 3 follow
            // uninstall_protection; type % 2 maps each to the single (0) or combo (1) mode, e.g.
            // type 3 gives 1.
            val on = if (item.type <= 1) contentBlock else uninstallProtection
            // 隐藏关键词不显示给用户
            if (on && BlockRule(item.id, item.content, item.type % 2).matches(text)) {
                return if (item.type <= 1) "检测到不良内容，已拦截" else "防卸载保护已开启，已拦截"
            }
        }
        return null
    }
}
