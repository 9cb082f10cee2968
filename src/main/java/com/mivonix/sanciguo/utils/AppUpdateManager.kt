/*
 * Checks for a newer build. checkUpdate reads this app's versionCode and sends it through the
 * Retrofit API. The asynchronous callback then shows an update dialog, a latest-version toast, or
 * nothing. Failure toasts appear only when fromSettings is true, so other checks fail silently.
 * The dialog opens the download URL with ACTION_VIEW; for a forced update it cannot be cancelled
 * and stays open after the button is pressed.
 */
package com.mivonix.sanciguo.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.AppUpdateData
import com.mivonix.sanciguo.model.AppUpdateResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 检查更新：把本机 versionCode 发给服务器，有新版本时弹出更新对话框（强制更新时不能关闭）。
 */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"

    /**
     * @param showNoUpdateToast 没有新版本时提示“已是最新版本”
     * @param fromSettings 用户在设置页手动检查：请求失败时也提示
     */
    fun checkUpdate(context: Context, showNoUpdateToast: Boolean, fromSettings: Boolean = false) {
        val versionCode = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // getLongVersionCode puts the major version code in the high 32 bits; toInt keeps the
            // low 32 bits, which equal versionCode when no major code is set.
            PackageInfoCompat.getLongVersionCode(info).toInt()
        } catch (e: Exception) {
            Log.e(TAG, "获取版本号失败", e)
            // Without a version code nothing is sent, and no toast appears even when called from
            // settings.
            return
        }

        RetrofitClient.getApiService().checkUpdate(versionCode).enqueue(object : Callback<AppUpdateResponse> {
            override fun onResponse(call: Call<AppUpdateResponse>, response: Response<AppUpdateResponse>) {
                // The callback arrives later, and a finishing or destroyed activity cannot host a
                // dialog, so the result is dropped; non-activity contexts pass this check.
                if (context is Activity && (context.isFinishing || context.isDestroyed)) return
                val body = response.body()
                val data = body?.data
                // Success is code 200 inside the body, separate from the HTTP status; a missing
                // body or missing data also counts as a failure.
                if (body == null || body.code != 200 || data == null) {
                    Log.e(TAG, "检查更新失败: ${response.code()} ${body?.msg}")
                    if (fromSettings) Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
                } else if (data.needUpdate) {
                    showUpdateDialog(context, data)
                } else if (showNoUpdateToast) {
                    Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<AppUpdateResponse>, t: Throwable) {
                Log.e(TAG, "检查更新请求失败", t)
                if (fromSettings) Toast.makeText(context, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showUpdateDialog(context: Context, data: AppUpdateData) {
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${data.versionName}")
            .setMessage(data.updateContent)
            .setCancelable(!data.isForce)
            .setPositiveButton("立即更新", null)
        // A forced update gets no negative button, and setCancelable(false) blocks back and
        // outside taps.
        if (!data.isForce) builder.setNegativeButton("稍后再说", null)
        val dialog = builder.create()
        // 按钮在显示后再接管点击：强制更新时打开下载页后对话框仍保留
        dialog.setOnShowListener {
            // getButton returns null before the dialog is shown, which is why the listener is
            // attached in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadUrl)))
                } catch (e: Exception) {
                    Log.e(TAG, "打开下载地址失败", e)
                    Toast.makeText(context, "无法打开下载地址", Toast.LENGTH_SHORT).show()
                }
                // Optional updates close after the download page opens; forced ones stay on
                // screen.
                if (!data.isForce) dialog.dismiss()
            }
        }
        dialog.show()
    }
}
