/*
 * Stores a lock period in private SharedPreferences as an end timestamp, a locked flag and an
 * auto-disable flag. setAppLockTimer starts a lock, and isLockActive and getRemainingTimeString
 * expire it lazily. The lock only switches off, and the auto-disable flag only turns on, when one
 * of those two methods runs after the end time. Callers use isAutoDisableNeeded to react to an
 * expiry and clearAutoDisableFlag to acknowledge it. clearLockStatus resets all three values.
 */
package com.mivonix.sanciguo.utils

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 通用的应用上锁计时器工具类
 */
object AppLockTimerUtils {
    private const val PREF_NAME = "app_lock_timer_prefs"
    private const val KEY_END_TIME = "app_lock_end_time"
    private const val KEY_LOCKED = "app_lock_locked_status"
    private const val KEY_AUTO_DISABLE_NEEDED = "app_lock_auto_disable_needed"
    
    /**
     * 设置应用上锁计时器
     * @param context 上下文
     * @param days 天数
     * @param hours 小时数
     * @param minutes 分钟数
     * @return 返回上锁结束的时间戳
     */
    fun setAppLockTimer(context: Context, days: Int, hours: Int, minutes: Int): Long {
        val prefs = getSharedPreferences(context)
        // Offsets are added in local calendar fields, so a day is a calendar day rather than a
        // fixed 24 hours. Negative arguments move the end into the past. For example, days=1,
        // hours=2, minutes=30 at 10:00 gives 12:30 the next day.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, days)
        calendar.add(Calendar.HOUR_OF_DAY, hours)
        calendar.add(Calendar.MINUTE, minutes)
        
        val endTime = calendar.timeInMillis
        
        // Starting a new lock also clears any auto-disable flag still pending from an earlier
        // expiry.
        prefs.edit()
            .putLong(KEY_END_TIME, endTime)
            .putBoolean(KEY_LOCKED, true)
            .putBoolean(KEY_AUTO_DISABLE_NEEDED, false)
            .apply()
        
        return endTime
    }
    
    /**
     * 检查应用是否处于上锁状态
     * @param context 上下文
     * @return 如果应用处于上锁状态返回true，否则返回false
     */
    fun isLockActive(context: Context): Boolean {
        val prefs = getSharedPreferences(context)
        val locked = prefs.getBoolean(KEY_LOCKED, false)
        if (!locked) return false
        
        // A missing end time reads as 0, which is already past, so a locked flag without a stored
        // time expires on the first check.
        val endTime = prefs.getLong(KEY_END_TIME, 0)
        val currentTime = System.currentTimeMillis()
        
        // At or after the end time, the lock is expired in storage and the auto-disable flag is
        // raised. Later calls then return false at the locked check without reaching this point.
        if (currentTime >= endTime) {
            // 计时器已结束
            prefs.edit()
                .putBoolean(KEY_LOCKED, false)
                .putBoolean(KEY_AUTO_DISABLE_NEEDED, true)
                .apply()
            return false
        }
        
        return true
    }
    
    /**
     * 检查是否需要自动关闭功能
     * @param context 上下文
     * @return 如果需要自动关闭功能返回true，否则返回false
     */
    fun isAutoDisableNeeded(context: Context): Boolean {
        // Becomes true only after isLockActive or getRemainingTimeString has seen the expired
        // timer. It stays true until clearAutoDisableFlag, clearLockStatus or a new
        // setAppLockTimer resets it.
        return getSharedPreferences(context).getBoolean(KEY_AUTO_DISABLE_NEEDED, false)
    }
    
    /**
     * 清除自动关闭功能的标记
     * @param context 上下文
     */
    fun clearAutoDisableFlag(context: Context) {
        getSharedPreferences(context).edit()
            .putBoolean(KEY_AUTO_DISABLE_NEEDED, false)
            .apply()
    }
    
    /**
     * 获取剩余时间字符串
     * @param context 上下文
     * @return 格式化的剩余时间字符串
     */
    fun getRemainingTimeString(context: Context): String {
        val prefs = getSharedPreferences(context)
        val locked = prefs.getBoolean(KEY_LOCKED, false)
        if (!locked) return ""
        
        val endTime = prefs.getLong(KEY_END_TIME, 0)
        val currentTime = System.currentTimeMillis()
        
        // Uses the same lazy expiry as isLockActive, so merely showing the remaining time can
        // switch the lock off and raise the auto-disable flag.
        if (currentTime >= endTime) {
            prefs.edit()
                .putBoolean(KEY_LOCKED, false)
                .putBoolean(KEY_AUTO_DISABLE_NEEDED, true)
                .apply()
            return ""
        }
        
        val remainingTimeMillis = endTime - currentTime
        
        // 转换为天、小时、分钟
        val days = TimeUnit.MILLISECONDS.toDays(remainingTimeMillis)
        // The modulo strips the whole days and hours already counted, and every unit truncates
        // rather than rounds. For example, 1 day 0 h 5 min 50 s gives days=1, hours=0, minutes=5.
        val hours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis) % 60
        
        // Zero parts are left out of the text, so the example above prints 1天5分钟, and anything
        // under 60 seconds prints 不足1分钟.
        return when {
            days > 0 && hours > 0 && minutes > 0 -> "${days}天${hours}小时${minutes}分钟"
            days > 0 && hours > 0 -> "${days}天${hours}小时"
            days > 0 && minutes > 0 -> "${days}天${minutes}分钟"
            days > 0 -> "${days}天"
            hours > 0 && minutes > 0 -> "${hours}小时${minutes}分钟"
            hours > 0 -> "${hours}小时"
            minutes > 0 -> "${minutes}分钟"
            else -> "不足1分钟"
        }
    }
    
    /**
     * 获取上锁结束时间
     * @param context 上下文
     * @return 上锁结束的时间戳，如果未上锁则返回0
     */
    fun getLockEndTime(context: Context): Long {
        val prefs = getSharedPreferences(context)
        // Returns the stored end time even if it has already passed, as long as no expiry check
        // has cleared the locked flag yet.
        return if (prefs.getBoolean(KEY_LOCKED, false)) {
            prefs.getLong(KEY_END_TIME, 0)
        } else 0
    }
    
    /**
     * 获取指定天、小时、分钟的剩余时间
     * @param context 上下文
     * @return 包含天、小时、分钟的Triple对象
     */
    fun getRemainingTimeParts(context: Context): Triple<Long, Long, Long> {
        // Unlike getRemainingTimeString, this ignores the locked flag and never expires the lock.
        // For example, 90,061,000 ms remaining gives (1, 1, 1), and once the end time is past the
        // parts come out zero or negative.
        val prefs = getSharedPreferences(context)
        val endTime = prefs.getLong(KEY_END_TIME, 0)
        val currentTime = System.currentTimeMillis()
        val remainingTimeMillis = endTime - currentTime
        
        val days = TimeUnit.MILLISECONDS.toDays(remainingTimeMillis)
        val hours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis) % 60
        
        return Triple(days, hours, minutes)
    }
    
    /**
     * 清除应用上锁状态
     * @param context 上下文
     */
    fun clearLockStatus(context: Context) {
        // Resets storage to the same state as a fresh install: not locked, end time 0 and no
        // pending auto-disable.
        getSharedPreferences(context).edit()
            .putBoolean(KEY_LOCKED, false)
            .putLong(KEY_END_TIME, 0)
            .putBoolean(KEY_AUTO_DISABLE_NEEDED, false)
            .apply()
    }
    
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
