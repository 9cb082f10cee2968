/*
 * Starts background work when the application process is created: it starts the keep-alive
 * service, then schedules a job through ServiceCheckJobService. A failure to start the service is
 * only logged, and the job is still scheduled afterwards.
 */
package com.mivonix.sanciguo

import android.app.Application
import android.content.Context
import android.util.Log
import com.mivonix.sanciguo.service.ServiceCheckJobService
import com.mivonix.sanciguo.service.ServiceKeepAliveService

/**
 * 应用程序类
 */
class FanshenApplication : Application() {
    
    companion object {
        private const val TAG = "FanshenApplication"
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "应用程序启动")
        startKeepAliveService()
        ServiceCheckJobService.scheduleJob(this)
    }
    
    /**
     * 启动安全保活服务
     */
    private fun startKeepAliveService() {
        try {
            Log.d(TAG, "启动保活服务")
            ServiceKeepAliveService.startService(this)
        } catch (e: Exception) {
            Log.e(TAG, "启动保活服务失败: ${e.message}", e)
        }
    }
    
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }
}
