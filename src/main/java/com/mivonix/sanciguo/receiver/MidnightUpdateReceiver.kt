/*
 * Handles the custom midnight broadcast: each delivery adds one day through CounterUtils and then
 * schedules the next alarm, so the daily chain continues only while each run reschedules.
 */
package com.mivonix.sanciguo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivonix.sanciguo.utils.CounterUtils

/**
 * 处理午夜自动更新的广播接收器
 * 每天午夜自动增加计数器（天数）
 */
class MidnightUpdateReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "MidnightUpdateReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so neither the counter nor the next alarm changes.
        if (intent.action == "com.mivonix.sanciguo.MIDNIGHT_UPDATE") {
            Log.d(TAG, "收到午夜更新广播")
            
            // 增加计数器
            CounterUtils.incrementCounterDays(context)
            
            // 重新设置下一天的闹钟
            CounterUtils.scheduleMidnightUpdate(context)
        }
    }
}
