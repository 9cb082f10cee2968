/*
 * Runs a persisted periodic job that makes sure the keep-alive foreground service is running and
 * the blacklist preference is switched on. scheduleJob in the companion registers the job under a
 * fixed ID and replaces any earlier registration. The system then calls onStartJob, which does its
 * work on a separate thread and reports completion through jobFinished. The blacklist flag is kept
 * in the app_settings preferences under the blacklist_enabled key.
 */
package com.mivonix.sanciguo.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 服务检查Job调度器
 * 在后台定期检查服务状态并重新启动
 */
class ServiceCheckJobService : JobService() {
    
    companion object {
        private const val TAG = "ServiceCheckJob"
        /**
         * A fixed ID lets cancel and schedule target the same job, so repeated scheduleJob calls
         * leave only one job registered.
         */
        private const val JOB_ID = 10086
        
        /**
         * 调度检查Job
         */
        fun scheduleJob(context: Context) {
            // Errors from getSystemService or schedule are caught and only logged, so callers
            // never see an exception and get no result back.
            try {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val componentName = ComponentName(context, ServiceCheckJobService::class.java)
                // 15 minutes is the shortest period the platform allows for periodic jobs, and
                // setPersisted keeps the job across device reboots.
                val builder = JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000L) // 15分钟检查一次
                val jobInfo = builder.build()
                
                // 取消之前的Job
                jobScheduler.cancel(JOB_ID)
                
                val result = jobScheduler.schedule(jobInfo)
                if (result == JobScheduler.RESULT_SUCCESS) {
                    Log.d(TAG, "服务检查Job调度成功")
                } else {
                    Log.e(TAG, "服务检查Job调度失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "调度Job时出错: ${e.message}", e)
            }
        }
    }
    
    private var jobThread: Thread? = null
    
    /**
     * Returning true tells the system the work continues on jobThread. The job stays active until
     * jobFinished runs in the finally block, whether the checks succeed or throw.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "服务检查Job开始执行")
        
        // The worker reads the flag, starts the foreground service, turns the flag on if it was
        // off, and then broadcasts the restart action. The logged status is the value from before
        // any change.
        jobThread = Thread {
            try {
                // 检查黑名单功能是否启用
                val enabled = isBlacklistEnabled(this@ServiceCheckJobService)
                Log.d(TAG, "黑名单功能状态: ${if (enabled) "已启用" else "未启用"}")
                
                // 启动前台服务
                ServiceKeepAliveService.startService(this@ServiceCheckJobService)
                
                // 如果黑名单功能未启用，尝试初始化
                if (!enabled) {
                    Log.w(TAG, "黑名单功能未初始化，正在初始化")
                    setBlacklistEnabled(this@ServiceCheckJobService, true)
                }
                
                // 发送广播以重新启动服务
                sendBroadcast(Intent("com.mivonix.sanciguo.RESTART_SERVICE").setPackage(packageName))
                
            } catch (e: Exception) {
                Log.e(TAG, "检查服务状态时出错: ${e.message}", e)
            } finally {
                // Passing false means this run is not retried as a failure. The periodic schedule
                // still triggers the next run.
                jobFinished(params, false)
            }
        }
        jobThread?.start()
        
        return true
    }
    
    /**
     * Called when the system stops the job early. Returning true asks the system to reschedule it,
     * and interrupt only sets the worker thread's interrupt flag.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "服务检查Job被中断")
        
        jobThread?.interrupt()
        
        return true
    }
    
    /**
     * 检查黑名单功能是否启用
     */
    private fun isBlacklistEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install counts as disabled and the first job
        // run writes true.
        return prefs.getBoolean("blacklist_enabled", false)
    }
    
    /**
     * 设置黑名单功能状态
     */
    private fun setBlacklistEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // apply writes asynchronously, so the new value is visible in memory at once but may reach
        // disk later.
        prefs.edit().putBoolean("blacklist_enabled", enabled).apply()
    }
}
