/*
 * Keeps a foreground service running with a low-importance ongoing notification, so the process is
 * less likely to be stopped. startService uses startForegroundService on Android 8 and up, which
 * obliges onCreate to call startForeground promptly. onCreate builds the notification through
 * createNotification, enters the foreground state (with a service type on API 34+), and then
 * updates BlacklistManager's activation status. onStartCommand returns START_STICKY so the system
 * recreates the service after killing it. onDestroy broadcasts the same restart action that
 * ServiceCheckJobService sends.
 */
package com.mivonix.sanciguo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.mivonix.sanciguo.R
import com.mivonix.sanciguo.utils.BlacklistManager

/**
 * 前台服务保活服务
 * 防止应用服务被系统杀死
 */
class ServiceKeepAliveService : Service() {
    
    companion object {
        private const val TAG = "KeepAliveService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "fanshen_service_channel"
        private const val CHANNEL_NAME = "应用保活服务"
        
        /**
         * 启动服务
         */
        fun startService(context: Context) {
            // Start failures are caught and only logged, so callers such as the periodic job carry
            // on. On newer Android versions these include refusals to start a foreground service
            // from the background.
            try {
                val intent = Intent(context, ServiceKeepAliveService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // After this call the service must reach startForeground within the system's
                    // time limit, or the app is stopped with an error; onCreate makes that call.
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                Log.d(TAG, "启动服务保活服务")
            } catch (e: Exception) {
                Log.e(TAG, "启动服务失败: ${e.message}")
            }
        }
    }
    
    private val handler = Handler(Looper.getMainLooper())
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        
        // 创建通知并启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10及以上启动失败时停止服务
            try {
                // API 34 requires a foreground service type. The DATA_SYNC type must also be
                // declared for this service in the manifest, or startForeground throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14+ 指定前台服务类型
                    startForeground(
                        NOTIFICATION_ID, 
                        createNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } else {
                    // Android 10-13不指定前台服务类型
                    startForeground(NOTIFICATION_ID, createNotification())
                }
            } catch (e: Exception) {
                Log.e(TAG, "启动前台服务失败: ${e.message}")
                // On API 29+ a failed startForeground ends the service rather than leaving it
                // running in the background. BlacklistManager.updateActivationStatus still runs
                // afterwards in this onCreate.
                stopSelf()
            }
        } else {
            // Android 10以下版本使用标准方式
            startForeground(NOTIFICATION_ID, createNotification())
        }
        
        // 更新黑名单服务激活状态
        BlacklistManager.updateActivationStatus(this)
    }
    
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    
    /**
     * With START_STICKY, after the process is killed the system recreates the service and calls
     * this again with a null intent. The intent is never read here, so that case needs no
     * handling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        
        // 返回START_STICKY让系统在服务被杀死后重启服务
        return START_STICKY
    }
    
    /**
     * Pending handler callbacks are dropped before the restart broadcast. The broadcast fires on
     * every destroy, including a normal stop, not only when the system kills the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        
        // 清除所有待处理的回调
        handler.removeCallbacksAndMessages(null)
        
        // 发送广播以便在服务被杀死后重启
        sendBroadcast(Intent("com.mivonix.sanciguo.RESTART_SERVICE").setPackage(packageName))
    }
    
    /**
     * 创建前台服务通知
     */
    private fun createNotification(): Notification {
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. This channel is created on
            // every createNotification call, but once a channel exists, creating it again with the
            // same ID does not change its importance. Later changes to these settings therefore
            // only take effect on fresh installs.
            val importance = NotificationManager.IMPORTANCE_LOW // 低重要性，不发出提示音
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                setDescription("保持应用服务运行")
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
        
        // 创建通知
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("应用服务运行中")
            .setContentText("保持应用正常运行")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW) // 低优先级
            .setOngoing(true)
            .build()
    }
}
