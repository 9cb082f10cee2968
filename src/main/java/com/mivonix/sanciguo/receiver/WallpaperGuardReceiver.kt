/*
 * Watches system events (boot, unlock, screen, package, power, time tick) and the app's own
 * wallpaper actions. Most of them run one check. If wallpaper guarding is on, it stops the guard
 * when VipServiceManager no longer reports VIP. Otherwise it starts the keep-alive service and
 * requests battery-optimization exemption when the wallpaper service is not running. Boot
 * schedules a delayed RESTORE_ATTEMPT broadcast through a Timer, and each attempt re-checks and
 * schedules the next one with a growing delay until the cap is passed. The attempt count, timer
 * and last tick time belong to this receiver instance.
 */
package com.mivonix.sanciguo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mivonix.sanciguo.service.ServiceKeepAliveService
import com.mivonix.sanciguo.utils.ServiceUtils
import com.mivonix.sanciguo.utils.VipServiceManager
import com.mivonix.sanciguo.utils.WallpaperGuardManager
import java.util.Timer
import java.util.TimerTask

class WallpaperGuardReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "WallpaperGuardReceiver"
    }
    
    /**
     * Timer callbacks run on a background thread; this handler moves the broadcast send back onto
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Throttles only ACTION_TIME_TICK. lastCheckTime starts at 0, so the first tick this instance
     * sees always runs a check.
     */
    private val MIN_CHECK_INTERVAL = 5000L // 最小检查间隔5秒
    private var lastCheckTime = 0L
    
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "收到广播: $action")
        
        when (action) {
            // 设备启动后延迟检查
            Intent.ACTION_BOOT_COMPLETED -> {
                Log.d(TAG, "设备启动完成，检查壁纸服务")
                // Starts the restore chain after 30 s; the timer's broadcast comes back as
                // RESTORE_ATTEMPT and is handled below.
                scheduleDelayedCheck(context, 30000L)
            }
            
            Intent.ACTION_USER_PRESENT -> {
                Log.d(TAG, "用户解锁，检查壁纸服务")
                checkAndRestoreWallpaper(context)
            }
            
            Intent.ACTION_SCREEN_ON -> {
                Log.d(TAG, "屏幕点亮，检查壁纸服务")
                checkAndRestoreWallpaper(context)
            }
            
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED -> {
                Log.d(TAG, "应用变化，检查壁纸服务")
                checkAndRestoreWallpaper(context)
            }
            
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED -> {
                Log.d(TAG, "电源状态变化，检查壁纸服务")
                checkAndRestoreWallpaper(context)
            }
            
            Intent.ACTION_TIME_TICK -> {
                // 检查时间间隔，避免频繁检查
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastCheckTime > MIN_CHECK_INTERVAL) {
                    Log.d(TAG, "时间变化，检查壁纸服务")
                    lastCheckTime = currentTime
                    checkAndRestoreWallpaper(context)
                }
            }
            
            // 屏幕关闭事件
            Intent.ACTION_SCREEN_OFF -> {
                Log.d(TAG, "屏幕关闭")
                // 屏幕关闭时不执行检查，节省资源
                cancelDelayedCheck()
            }
            // 当服务的Receiver捕获到自定义广播时
            "com.mivonix.sanciguo.action.WALLPAPER_SERVICE_STOPPED" -> {
                // 壁纸服务已停止
                Log.d(TAG, "壁纸服务已停止")
            }

            // 当用户取消了壁纸设置时
            "com.mivonix.sanciguo.action.WALLPAPER_SETUP_CANCELED" -> {
                // Turns guarding off and sends UPDATE_WALLPAPER_SWITCH with is_enabled=false so
                // the switch can show it as off.
                Log.d(TAG, "用户取消了壁纸设置")
                
                // 停止壁纸守护功能
                WallpaperGuardManager.stopWallpaperGuard(context)
                
                // 更新UI
                val updateIntent = Intent("com.mivonix.sanciguo.action.UPDATE_WALLPAPER_SWITCH")
                updateIntent.putExtra("is_enabled", false)
                context.sendBroadcast(updateIntent)
            }
            
            "com.mivonix.sanciguo.action.STOP_WALLPAPER_GUARD" -> {
                Log.d(TAG, "收到停止壁纸守护广播")
                WallpaperGuardManager.stopWallpaperGuard(context)
            }
            
            "com.mivonix.sanciguo.action.CHECK_WALLPAPER" -> {
                // 明确的检查壁纸服务广播
                Log.d(TAG, "收到检查壁纸服务广播")
                checkAndRestoreWallpaper(context)
            }
            
            "com.mivonix.sanciguo.action.CHECK_SERVICES" -> {
                // 检查所有服务广播
                Log.d(TAG, "收到检查所有服务广播")
                checkAllServices(context)
            }
            
            "com.mivonix.sanciguo.action.START_WALLPAPER_GUARD" -> {
                // 启动壁纸守护广播
                Log.d(TAG, "收到启动壁纸守护广播")
                // A non-VIP request actively stops the guard rather than just being ignored, which
                // also clears a stale enabled state.
                if (VipServiceManager.isVipMember(context)) {
                    WallpaperGuardManager.startWallpaperGuard(context)
                } else {
                    Log.w(TAG, "启动壁纸守护失败：用户不是VIP会员")
                    WallpaperGuardManager.stopWallpaperGuard(context)
                }
            }
            
            // 延迟检查广播
            "com.mivonix.sanciguo.action.RESTORE_ATTEMPT" -> {
                restoreAttempts++
                Log.d(TAG, "恢复尝试 #$restoreAttempts")
                // Example: after the boot delay, attempts 1, 2 and 3 each check and then
                // reschedule after 5 s, 10 s and 15 s. Attempt 4 exceeds MAX_RESTORE_ATTEMPTS and
                // resets the count without scheduling, so the chain ends.
                if (restoreAttempts <= MAX_RESTORE_ATTEMPTS) {
                    checkAndRestoreWallpaper(context)
                    scheduleDelayedCheck(context, restoreAttempts * 5000L)
                } else {
                    Log.d(TAG, "达到最大恢复尝试次数，停止尝试")
                    restoreAttempts = 0
                }
            }
        }
        
        // 非恢复尝试的广播重置尝试次数
        if (action != "com.mivonix.sanciguo.action.RESTORE_ATTEMPT") {
            // Every other action, including ones no branch matches, resets the count, so a new
            // chain gets its full three attempts.
            restoreAttempts = 0
        }
    }
    
    /**
     * These values carry across broadcasts only while the same receiver instance keeps handling
     * them.
     */
    private var restoreAttempts = 0
    private val MAX_RESTORE_ATTEMPTS = 3
    private var checkTimer: Timer? = null
    
    /**
     * 延迟检查
     */
    private fun scheduleDelayedCheck(context: Context, delayMillis: Long) {
        // 取消之前的计时器
        cancelDelayedCheck()
        
        // 创建新计时器
        checkTimer = Timer()
        // One-shot schedule. Because cancelDelayedCheck ran first, at most one timer from this
        // instance is pending.
        checkTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    // setPackage limits delivery to this app's own receivers.
                    context.sendBroadcast(Intent("com.mivonix.sanciguo.action.RESTORE_ATTEMPT").setPackage(context.packageName))
                }
            }
        }, delayMillis)
    }
    
    /**
     * 取消延迟检查
     */
    private fun cancelDelayedCheck() {
        checkTimer?.cancel()
        checkTimer = null
    }
    
    /**
     * 检查并恢复壁纸服务
     */
    private fun checkAndRestoreWallpaper(context: Context) {
        // 只有在壁纸守护已启用才检查
        if (WallpaperGuardManager.isWallpaperGuardEnabled(context)) {
            // 先检查VIP状态
            if (!VipServiceManager.isVipMember(context)) {
                // VIP is checked before the running state, so an expired membership ends guarding
                // even when the wallpaper service is up.
                Log.w(TAG, "用户VIP已过期，停止壁纸守护")
                WallpaperGuardManager.stopWallpaperGuard(context)
                return
            }
            
            // 检查壁纸服务是否正在运行
            Log.d(TAG, "壁纸守护已启用，检查壁纸服务状态")
            val isServiceRunning = WallpaperGuardManager.isWallpaperServiceRunning(context)
            
            // A stopped wallpaper service is not restarted here; only the keep-alive service and
            // battery settings are handled.
            if (!isServiceRunning) {
                // 服务未运行，但不再自动跳转到壁纸设置页面
                Log.d(TAG, "壁纸服务未运行，但不再自动跳转到壁纸设置页面")
                
                // 检查保活服务及电池优化
                checkAllServices(context)
            } else {
                Log.d(TAG, "壁纸服务正在运行")
            }
        } else {
            Log.d(TAG, "壁纸守护未启用")
        }
    }
    
    /**
     * 检查所有服务
     */
    private fun checkAllServices(context: Context) {
        // 检查保活服务
        if (!ServiceUtils.isServiceRunning(context, ServiceKeepAliveService::class.java.name)) {
            Log.d(TAG, "保活服务未运行，尝试启动")
            // Started only when ServiceUtils reports it absent, whereas the battery-optimization
            // request below is made on every call.
            ServiceKeepAliveService.startService(context)
        }
        
        // 检查电池优化
        ServiceUtils.requestIgnoreBatteryOptimization(context)
    }
}
