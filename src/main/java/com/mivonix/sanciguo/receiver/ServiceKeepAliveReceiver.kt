/*
 * Reacts to unlock, screen on, screen off and a custom restart broadcast by starting
 * ServiceKeepAliveService and, for every action except screen off, making the blacklist flag in
 * the app_settings preferences true. Unlock and screen-on write the flag only when it reads false.
 * The restart action writes it unconditionally. Start failures are caught and logged, so a failed
 * start never escapes onReceive.
 */
package com.mivonix.sanciguo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivonix.sanciguo.service.ServiceKeepAliveService

class ServiceKeepAliveReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "KeepAliveReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "收到广播: ${intent.action}")
        
        // Actions not listed here produce only the log line above.
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> {
                // 用户解锁时启动服务
                startServices(context)
            }
            
            Intent.ACTION_SCREEN_ON -> {
                // 屏幕亮起时检查服务状态
                checkServices(context)
            }
            
            Intent.ACTION_SCREEN_OFF -> {
                // 屏幕关闭时确保服务继续运行
                ensureServicesRunning(context)
            }
            
            "com.mivonix.sanciguo.RESTART_SERVICE" -> {
                // 收到重启服务的广播
                restartServices(context)
            }
        }
    }
    
    /**
     * Same effect as startServices, plus a log of the current flag and a warning before it is
     * re-enabled.
     */
    private fun checkServices(context: Context) {
        // 检查黑名单功能是否运行
        val blacklistEnabled = isBlacklistEnabled(context)
        Log.d(TAG, "黑名单功能状态: ${if (blacklistEnabled) "已启用" else "未启用"}")
        
        // 启动保活服务
        startKeepAliveService(context)
        
        // 确保黑名单功能状态正确
        if (!blacklistEnabled) {
            Log.w(TAG, "黑名单功能未初始化，正在初始化")
            setBlacklistEnabled(context, true)
        }
    }
    
    private fun startServices(context: Context) {
        startKeepAliveService(context)
        
        // 确保黑名单功能已开启
        if (!isBlacklistEnabled(context)) {
            setBlacklistEnabled(context, true)
        }
    }
    
    private fun ensureServicesRunning(context: Context) {
        startKeepAliveService(context)
    }
    
    /**
     * Unlike the other paths, this writes true without reading the flag first.
     */
    private fun restartServices(context: Context) {
        startKeepAliveService(context)
        setBlacklistEnabled(context, true)
    }
    
    private fun startKeepAliveService(context: Context) {
        try {
            ServiceKeepAliveService.startService(context)
        } catch (e: Exception) {
            Log.e(TAG, "启动保活服务失败: ${e.message}", e)
        }
    }
    
    /**
     * A missing key reads as false, so a flag that was never written is treated as disabled and
     * gets switched on by the unlock or screen-on paths.
     */
    private fun isBlacklistEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return prefs.getBoolean("blacklist_enabled", false)
    }
    
    /**
     * apply() persists asynchronously, but later reads in the same process see the new value from
     * the in-memory preferences.
     */
    private fun setBlacklistEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("blacklist_enabled", enabled).apply()
    }
}
