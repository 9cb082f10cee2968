/*
 * On boot completion, refreshes the day counter through CounterUtils, schedules its midnight
 * update and then opens MainActivity; it ignores every other action.
 */
package com.mivonix.sanciguo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivonix.sanciguo.MainActivity
import com.mivonix.sanciguo.utils.CounterUtils

class BootCompletedReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootCompletedReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        
        // 监听设备启动完成事件
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "设备启动完成，启动应用")
            
            // 检查计数器并设置午夜更新定时任务
            try {
                // The check runs before scheduling. A failure in either call is only logged, so
                // the activity launch below still happens.
                CounterUtils.checkAndUpdateCounter(context)
                CounterUtils.scheduleMidnightUpdate(context)
            } catch (e: Exception) {
                Log.e(TAG, "设置计数器更新失败: ${e.message}")
            }
            
            // 启动主Activity
            val mainIntent = Intent(context, MainActivity::class.java)
            // Required because a receiver's context has no activity task to start the new activity
            // in.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mainIntent)
        }
    }
}
