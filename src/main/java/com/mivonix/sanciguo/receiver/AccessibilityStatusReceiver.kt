/*
 * Reads whether KeywordDetectionService reports the accessibility service enabled; if it is off
 * while BlacklistManager still reports blocking on, it switches blocking off so the two settings
 * agree.
 */
package com.mivonix.sanciguo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivonix.sanciguo.service.KeywordDetectionService
import com.mivonix.sanciguo.utils.BlacklistManager

class AccessibilityStatusReceiver : BroadcastReceiver() {
    private val TAG = "AccessibilityReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        // 检查无障碍服务是否开启
        val enabled = KeywordDetectionService.isAccessibilityServiceEnabled(context)
        
        Log.d(TAG, "接收到无障碍服务状态变化广播，当前状态: ${if (enabled) "开启" else "关闭"}")
        
        // 如果无障碍服务被关闭，则关闭内容屏蔽功能
        val blacklistManager = BlacklistManager(context)
        // Only ever turns blocking off; when the service is enabled, the setting is left as it is.
        if (!enabled && blacklistManager.isEnabled()) {
            blacklistManager.setEnabled(false)
            Log.d(TAG, "无障碍服务已关闭，内容屏蔽功能已自动关闭")
        }
    }
}
