/*
 * Live wallpaper that keeps showing the phone's earlier static wallpaper. The companion caches
 * that image in a volatile field, then opens the system live-wallpaper picker with this service
 * preselected. The engine draws from the cache and fills it lazily when it is empty. Each engine
 * redraws on surface change and when it becomes visible, scaling the image center-crop over a
 * black background. Destroying the service sends a broadcast limited to this app's package.
 */
package com.mivonix.sanciguo.service

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder

/**
 * 壁纸守护用的动态壁纸：显示设置前手机原来的系统壁纸，同时让应用进程保持运行。
 * 读取系统壁纸需要存储权限（各界面在开启前已申请）。
 */
class FanshenPaperService : WallpaperService() {

    companion object {
        private const val TAG = "FanshenPaperService"

        /** 原来的系统壁纸，设置本动态壁纸前读取并缓存（设置后系统返回的已不是原壁纸） */
        @Volatile
        private var systemWallpaper: Drawable? = null

        /** 缓存原壁纸后，打开系统的动态壁纸设置页面并选中本服务 */
        fun setWallpaperService(context: Context) {
            // An existing cache is kept, so calling this after the live wallpaper is active does
            // not overwrite the original image; clearSystemWallpaperCache forces a reload.
            if (systemWallpaper == null) systemWallpaper = loadSystemWallpaper(context)
            // The attempted flag is written before the picker opens, so it stays true even if the
            // user cancels or the activity fails to start.
            context.getSharedPreferences("wallpaper_guard_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("wallpaper_setup_attempted", true).apply()
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(context, FanshenPaperService::class.java)
            )
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // A failure, such as no activity handling the action, is only logged; the prefs
                // flag has already been set.
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "无法打开动态壁纸设置: ${e.message}")
            }
        }

        /** 丢弃缓存的系统壁纸（例如刚获得存储权限后重新读取） */
        fun clearSystemWallpaperCache() {
            systemWallpaper = null
        }

        private fun loadSystemWallpaper(context: Context): Drawable? = try {
            val wallpaperManager = WallpaperManager.getInstance(context)
            // drawable is tried first and peekDrawable second; any exception in the block makes
            // the result null.
            wallpaperManager.drawable ?: wallpaperManager.peekDrawable()
        } catch (e: Exception) {
            // 没有存储权限时系统会拒绝读取
            Log.w(TAG, "读取系统壁纸失败: ${e.message}")
            null
        }
    }

    override fun onCreateEngine(): Engine = PaperEngine()

    override fun onDestroy() {
        super.onDestroy()
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent("com.mivonix.sanciguo.action.WALLPAPER_SERVICE_STOPPED").setPackage(packageName))
    }

    private inner class PaperEngine : Engine() {
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            draw(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            // Nothing is drawn while hidden; the surface keeps its last frame.
            if (visible) draw(surfaceHolder)
        }

        /** 按居中裁剪把原壁纸画满整个表面，没有壁纸时画黑色 */
        private fun draw(holder: SurfaceHolder) {
            var canvas: Canvas? = null
            try {
                // lockCanvas can return null when the surface is not ready. The early return then
                // leaves canvas null, so finally has nothing to unlock.
                canvas = holder.lockCanvas() ?: return
                // The shared cache is read once into a local, so a concurrent clear cannot null it
                // mid-draw; a successful lazy load refills the cache.
                val wallpaper = systemWallpaper
                    ?: loadSystemWallpaper(this@FanshenPaperService)?.also { systemWallpaper = it }
                canvas.drawColor(Color.BLACK)
                if (wallpaper != null && wallpaper.intrinsicWidth > 0 && wallpaper.intrinsicHeight > 0) {
                    // The larger ratio covers the whole surface and crops the other axis. Example:
                    // a 1080x2400 canvas and a 1000x1000 image give scale = max(1.08, 2.4) = 2.4,
                    // drawn as 2400x2400 at left -660, top 0.
                    val scale = maxOf(
                        canvas.width.toFloat() / wallpaper.intrinsicWidth,
                        canvas.height.toFloat() / wallpaper.intrinsicHeight
                    )
                    val w = (wallpaper.intrinsicWidth * scale).toInt()
                    val h = (wallpaper.intrinsicHeight * scale).toInt()
                    val left = (canvas.width - w) / 2
                    val top = (canvas.height - h) / 2
                    wallpaper.setBounds(left, top, left + w, top + h)
                    wallpaper.draw(canvas)
                }
            } catch (e: Exception) {
                Log.e(TAG, "绘制壁纸失败: ${e.message}")
            } finally {
                // Posting in finally releases a locked canvas even when drawing threw.
                canvas?.let { holder.unlockCanvasAndPost(it) }
            }
        }
    }
}
