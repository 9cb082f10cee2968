/*
 * Keeps a day counter and its label in counter_prefs. scheduleMidnightUpdate points an alarm at
 * MidnightUpdateReceiver for the next local midnight. incrementCounterDays adds one, and
 * checkAndUpdateCounter adds the days elapsed since the stored last-counted day. Both record
 * today's local day index, so once either has run, checkAndUpdateCounter adds nothing more that
 * day.
 */
package com.mivonix.sanciguo.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.mivonix.sanciguo.receiver.MidnightUpdateReceiver
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 天数计数器：天数和标签保存在 SharedPreferences 中，每过一天加一
 */
object CounterUtils {
    private const val TAG = "CounterUtils"
    private const val PREF_NAME = "counter_prefs"
    private const val KEY_DAYS = "counter_days"
    private const val KEY_LABEL = "counter_label"
    private const val KEY_LAST_DAY = "counter_last_day"
    private const val DEFAULT_LABEL = "自律"
    private const val ACTION_MIDNIGHT_UPDATE = "com.mivonix.sanciguo.MIDNIGHT_UPDATE"
    private const val REQUEST_CODE = 2001

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** 当前本地日期的序号（自1970年起的天数） */
    private fun today(): Long {
        val now = System.currentTimeMillis()
        // Adding the zone offset before dividing makes the day change at local midnight. Example:
        // in UTC+8 at 20:00 UTC, the 8 added hours already give the next day's index.
        return TimeUnit.MILLISECONDS.toDays(now + TimeZone.getDefault().getOffset(now))
    }

    fun getCounterDays(context: Context): Int = prefs(context).getInt(KEY_DAYS, 0)

    fun setCounterDays(context: Context, days: Int) {
        prefs(context).edit().putInt(KEY_DAYS, days).apply()
    }

    fun getCounterLabel(context: Context): String =
        prefs(context).getString(KEY_LABEL, DEFAULT_LABEL) ?: DEFAULT_LABEL

    fun setCounterLabel(context: Context, label: String) {
        prefs(context).edit().putString(KEY_LABEL, label).apply()
    }

    /** 午夜加一天，并把今天记为已计数，避免 checkAndUpdateCounter 重复计数 */
    fun incrementCounterDays(context: Context) {
        prefs(context).edit()
            .putInt(KEY_DAYS, getCounterDays(context) + 1)
            .putLong(KEY_LAST_DAY, today())
            .apply()
    }

    /** 补上自上次计数以来经过的天数（例如关机或闹钟未触发时） */
    fun checkAndUpdateCounter(context: Context) {
        val prefs = prefs(context)
        val today = today()
        // -1 marks a counter that has never been checked.
        val lastDay = prefs.getLong(KEY_LAST_DAY, -1L)
        val editor = prefs.edit().putLong(KEY_LAST_DAY, today)
        // Only a recorded past day adds days. Example: lastDay 19000 and today 19003 add 3. A
        // first run (-1), the same day, or a future lastDay after the clock moved back adds
        // nothing, but today is still stored.
        if (lastDay in 0 until today) {
            editor.putInt(KEY_DAYS, getCounterDays(context) + (today - lastDay).toInt())
            Log.d(TAG, "补计 ${today - lastDay} 天")
        }
        editor.apply()
    }

    /** 设置在下一个午夜发送 MIDNIGHT_UPDATE 给 MidnightUpdateReceiver 的闹钟 */
    fun scheduleMidnightUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MidnightUpdateReceiver::class.java).setAction(ACTION_MIDNIGHT_UPDATE)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so
        // rescheduling replaces the earlier alarm instead of adding one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Adding a day and zeroing the time gives the next local midnight, even when called
        // exactly at midnight.
        val midnight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // 没有精确闹钟权限时退回到非精确闹钟
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // The inexact alarm may be delivered some time after midnight.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, midnight, pendingIntent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, midnight, pendingIntent)
        }
        Log.d(TAG, "已设置午夜更新闹钟: $midnight")
    }
}
