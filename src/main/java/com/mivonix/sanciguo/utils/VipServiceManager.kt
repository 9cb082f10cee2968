/*
 * Decides whether the saved user is an active member, and switches off the member-only features.
 * Switching off clears the wallpaper guard flag, sets uninstall_protection to false and deletes
 * the hidden uninstall keywords; with notifyUser it also shows a toast.
 */
package com.mivonix.sanciguo.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

/**
 * VIP 功能的开关：判断当前用户是否为有效会员，退出登录或被强制下线时关闭需要 VIP 的功能。
 */
object VipServiceManager {
    private const val TAG = "VipServiceManager"

    /** 已保存的用户是否为有效会员 */
    fun isVipMember(context: Context): Boolean =
        MembershipUtils.isActiveMember(SessionManager(context).getUser())

    /**
     * 关闭壁纸守护和防卸载保护（同时删除隐藏的防卸载关键词）。
     * @param notifyUser 为 true 时提示用户 VIP 功能已关闭
     */
    fun stopAllVipServices(context: Context, notifyUser: Boolean) {
        WallpaperGuardManager.stopWallpaperGuard(context)

        // Only the uninstall_protection key is written, so other app_settings values such as
        // content_block keep their state, as BlacklistTest checks.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("uninstall_protection", false).apply()
        BlacklistManager(context).removeAllHiddenUninstallKeywords()

        Log.d(TAG, "已停止所有VIP服务")
        if (notifyUser) {
            Toast.makeText(context, "VIP功能已关闭", Toast.LENGTH_SHORT).show()
        }
    }
}
