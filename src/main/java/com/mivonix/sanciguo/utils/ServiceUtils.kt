/*
 * Two helpers: one checks whether a named service of this app is running, the other opens the
 * system prompt that exempts this app from battery optimization.
 */
package com.mivonix.sanciguo.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * 服务状态与电池优化相关的工具
 */
object ServiceUtils {
    private const val TAG = "ServiceUtils"

    /** 本应用中类名为 [className] 的服务是否正在运行 */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, className: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On newer Android, getRunningServices returns only the caller's own services, which is
        // enough here because only this app's classes are looked up.
        return activityManager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == className }
    }

    /** 未忽略电池优化时，打开系统的忽略电池优化请求页面 */
    fun requestIgnoreBatteryOptimization(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Already-exempt apps return at once, so no settings screen opens.
        if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${context.packageName}"))
            // A non-Activity context needs NEW_TASK to start an activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "无法打开电池优化设置: ${e.message}")
        }
    }
}
