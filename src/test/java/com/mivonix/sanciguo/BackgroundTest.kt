/*
 * Tests the background work: the midnight alarm that adds a day to the counter and sets the next
 * alarm, the boot receiver that catches the counter up and reopens the main screen, and the
 * keep-alive service and periodic job that restart it and turn the blacklist back on. Alarms,
 * started services and pending jobs are read back through Robolectric shadows of the application's
 * system services. idle() drains the main looper so that posted work runs before each assertion.
 */
package com.mivonix.sanciguo

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.mivonix.sanciguo.receiver.BootCompletedReceiver
import com.mivonix.sanciguo.receiver.MidnightUpdateReceiver
import com.mivonix.sanciguo.service.ServiceCheckJobService
import com.mivonix.sanciguo.service.ServiceKeepAliveService
import com.mivonix.sanciguo.utils.CounterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val settings get() = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives the start of tomorrow in the default time zone. For example, 15:42 on day N gives
     * 00:00:00.000 on day N+1.
     */
    private fun nextMidnight() = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** The single alarm set for the midnight update: at the next midnight, for MidnightUpdateReceiver. */
    private fun midnightAlarm() = alarms.scheduledAlarms.single().also {
        // single() also fails if a second alarm was left behind, so each call checks that exactly
        // one midnight alarm exists.
        assertEquals(nextMidnight(), it.triggerAtTime)
        assertEquals(MidnightUpdateReceiver::class.java.name, shadowOf(it.operation).savedIntent.component!!.className)
    }

    @Test
    fun midnightAlarmAddsADayAndSetsTheNextOne() {
        CounterUtils.setCounterDays(app, 7)
        CounterUtils.scheduleMidnightUpdate(app)
        // Firing delivers the alarm's broadcast, and idle() runs the receiver's main-thread work
        // before the counter is read.
        alarms.fireAlarm(midnightAlarm())
        idle()
        assertEquals(8, CounterUtils.getCounterDays(app))
        midnightAlarm()
    }

    @Test
    fun bootCompletedCatchesUpTheCounterAndOpensMainScreen() {
        // the counter last counted three days ago (the phone was off since)
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))
        // today is the local epoch day: the current millis plus the zone offset, in whole days.
        // Storing today - 3 therefore leaves three days uncounted, and boot takes the counter from
        // 0 to 3.
        app.getSharedPreferences("counter_prefs", Context.MODE_PRIVATE).edit().putLong("counter_last_day", today - 3).commit()

        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(3, CounterUtils.getCounterDays(app))
        midnightAlarm()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The activity is started from a receiver, not an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // counting again the same day adds nothing
        CounterUtils.checkAndUpdateCounter(app)
        assertEquals(3, CounterUtils.getCounterDays(app))
    }

    private fun nextStartedService(): String? = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun keepAliveServiceIsStartedAndRestarted() {
        // the app's start launches the keep-alive service and schedules the check job
        assertEquals(ServiceKeepAliveService::class.java.name, nextStartedService())
        // getPendingJob returns null when nothing was scheduled under this id, so the next line
        // fails if startup skipped the job.
        val job = shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(10086)
        assertEquals(ServiceCheckJobService::class.java.name, job.service.className)

        val service = Robolectric.buildService(ServiceKeepAliveService::class.java).create()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("应用服务运行中", notification.extras.getString("android.title"))

        // when it stops, its restart broadcast starts it again and turns the blacklist on
        service.destroy()
        // Destroying the service must send its restart broadcast. idle() delivers that broadcast
        // so the receiver can restart the service and set blacklist_enabled.
        idle()
        assertEquals(ServiceKeepAliveService::class.java.name, nextStartedService())
        assertTrue(settings.getBoolean("blacklist_enabled", false))

        // the periodic job does the same
        settings.edit().putBoolean("blacklist_enabled", false).commit()
        val jobService = Robolectric.buildService(ServiceCheckJobService::class.java).create().get()
        jobService.onStartJob(null)
        val end = System.currentTimeMillis() + 5000
        // The job finishes off the main thread, so the test polls for up to five seconds before
        // draining the looper.
        while (!shadowOf(jobService).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(10)
        idle()
        assertEquals(ServiceKeepAliveService::class.java.name, nextStartedService())
        assertTrue(settings.getBoolean("blacklist_enabled", false))
    }
}
