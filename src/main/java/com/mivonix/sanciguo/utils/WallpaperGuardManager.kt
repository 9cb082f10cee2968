/*
 * Keeps the wallpaper guard switch as a boolean in its own preferences file and checks whether the
 * current live wallpaper is this app's FanshenPaperService. Starting writes the flag only after
 * WallpaperManager reports wallpapers as supported and settable. Stopping writes it with no
 * checks.
 */
package com.mivonix.sanciguo.utils

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.mivonix.sanciguo.service.FanshenPaperService

/**
 * 壁纸守护：开关保存在 wallpaper_guard_prefs，守护依靠本应用的动态壁纸 FanshenPaperService 保持运行
 */
object WallpaperGuardManager {
    private const val TAG = "WallpaperGuardManager"
    private const val PREF_NAME = "wallpaper_guard_prefs"
    private const val KEY_ENABLED = "wallpaper_guard_enabled"

    fun isWallpaperGuardEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    /** 当前的动态壁纸是否就是本应用的 FanshenPaperService */
    fun isWallpaperServiceRunning(context: Context): Boolean = try {
        // A static wallpaper has no wallpaperInfo, so the safe call yields null and the comparison
        // gives false instead of throwing.
        WallpaperManager.getInstance(context).wallpaperInfo?.component ==
            ComponentName(context, FanshenPaperService::class.java)
    } catch (e: Exception) {
        Log.e(TAG, "读取当前壁纸失败: ${e.message}")
        false
    }

    /** 开启壁纸守护；设备不支持或不允许设置壁纸时返回 false */
    fun startWallpaperGuard(context: Context): Boolean {
        val wallpaperManager = WallpaperManager.getInstance(context)
        // If either check fails, the flag is left untouched, so a guard that was off stays off and
        // callers get false.
        if (!wallpaperManager.isWallpaperSupported || !wallpaperManager.isSetWallpaperAllowed) {
            Log.w(TAG, "设备不支持设置壁纸，无法开启壁纸守护")
            return false
        }
        setEnabled(context, true)
        Log.d(TAG, "壁纸守护已开启")
        return true
    }

    fun stopWallpaperGuard(context: Context) {
        setEnabled(context, false)
        Log.d(TAG, "壁纸守护已关闭")
    }

    private fun setEnabled(context: Context, enabled: Boolean) {
        // apply() saves to disk in the background, but the in-memory value that
        // isWallpaperGuardEnabled reads changes at once.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
