/*
 * Drives the main screen under Robolectric, with a user signed in through ApiStub, and checks four
 * areas: the day counter and its edit dialog, the app-lock timer and the switches it holds on, the
 * retried force-logout check, and the wallpaper guard. Each test builds the activity and acts by
 * clicking views or the newest dialog. It then reads view state, toasts, logs and the
 * AppLockTimerUtils and WallpaperGuardManager checks. The main looper is paused, so delayed work
 * runs only when a test moves its clock, and the order of those calls decides what has happened at
 * each assertion.
 */
package com.mivonix.sanciguo

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import com.mivonix.sanciguo.service.FanshenPaperService
import com.mivonix.sanciguo.utils.AppLockTimerUtils
import com.mivonix.sanciguo.utils.WallpaperGuardManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter rather than a stored value, so every use reads the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ApiStub.start()
        // the user has granted all-files access (which the wallpaper guard needs)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    /** Logs in a new user through the API stand-in; a [vip] is a member on the server. */
    private fun logIn(vip: Boolean = false) = ApiStub.signIn(app, memberUntil = if (vip) "2099-01-01 00:00:00" else null)

    /**
     * setup() drives the activity through create, start, post-create, resume and visible, so views
     * are laid out and clickable on return.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.switch(id: Int) = findViewById<Switch>(id)

    /** Resumes again, as on returning to the screen, and runs its delayed state check. */
    private fun ActivityController<MainActivity>.comeBack() {
        pause().resume()
        // A posted delayed check runs only once the paused looper's clock is moved past it; one
        // second is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun editCounter(activity: MainActivity, days: String, label: String) {
        // Clicking the card opens the edit dialog, and the next line takes whatever dialog is
        // newest, so it relies on this click having shown one.
        activity.findViewById<View>(R.id.card_counter).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_counter_days).setText(days)
        dialog.findViewById<EditText>(R.id.edit_counter_label).setText(label)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun counterShowsAndEditsDaysAndLabel() {
        logIn()
        val activity = launch().get()
        val days = activity.findViewById<TextView>(R.id.tv_counter)
        val label = activity.findViewById<TextView>(R.id.tv_counter_label)
        assertEquals("0", days.text.toString())
        assertEquals("自律", label.text.toString())

        editCounter(activity, "30", "早睡早起身体好")
        assertEquals("30", days.text.toString())
        // The 7-character label entered above comes back as its first 4 characters.
        assertEquals("早睡早起", label.text.toString())

        editCounter(activity, "-3", "")
        // Negative days are refused with a toast and the count keeps 30, while the empty label
        // shows the default label again.
        assertTrue(ShadowToast.showedToast("天数不能为负数"))
        assertEquals("30", days.text.toString())
        assertEquals("自律", label.text.toString())
        // kept across a restart of the screen
        assertEquals("30", launch().get().findViewById<TextView>(R.id.tv_counter).text.toString())
    }

    /** Opens the app-lock dialog by turning its switch on and sets the pickers, then confirms. */
    private fun setLock(activity: MainActivity, hours: Int, minutes: Int) {
        // Clicks only while the switch is off, since turning it on is what reaches the time
        // dialog; the next line takes whatever dialog is newest.
        if (!activity.switch(R.id.switch_app_lock).isChecked) activity.switch(R.id.switch_app_lock).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<NumberPicker>(R.id.picker_hours).value = hours
        dialog.findViewById<NumberPicker>(R.id.picker_minutes).value = minutes
        dialog.findViewById<Button>(R.id.btn_confirm).performClick()
    }

    @Test
    fun appLockRefusesEmptyAndLongTimesForNonVip() {
        logIn()
        val activity = launch().get()
        setLock(activity, 0, 0)
        assertEquals(activity.getString(R.string.app_lock_time_empty_error), ShadowToast.getTextOfLatestToast())
        // For a non-member, 1 h 1 min (61 minutes) is refused as too long, while 1 h 0 min (60
        // minutes) below is accepted, so the limit lies at one hour; no lock is active after
        // either refusal.
        setLock(activity, 1, 1)
        assertEquals(activity.getString(R.string.app_lock_non_vip_time_limit), ShadowToast.getTextOfLatestToast())
        assertFalse(AppLockTimerUtils.isLockActive(activity))
        setLock(activity, 1, 0)
        assertTrue(AppLockTimerUtils.isLockActive(activity))
    }

    @Test
    fun appLockKeepsProtectedSwitchesOnUntilItExpires() {
        logIn(vip = true)
        val controller = launch()
        val activity = controller.get()
        activity.switch(R.id.switch_uninstall_protection).performClick()
        setLock(activity, 5, 0)
        assertTrue(AppLockTimerUtils.isLockActive(activity))

        // While the lock runs, clicking either switch leaves it checked instead of turning it off.
        for (id in listOf(R.id.switch_uninstall_protection, R.id.switch_app_lock)) {
            activity.switch(id).performClick()
            assertTrue(activity.switch(id).isChecked)
        }
        val refusal = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals(activity.getString(R.string.app_lock_active_title), refusal.title)

        // the lock runs out (its end set into the past) and the user comes back to the screen
        AppLockTimerUtils.setAppLockTimer(activity, 0, 0, -1)
        // Only after coming back does the screen act on the past end: the app-lock switch goes off
        // and the auto-disable toast shows.
        controller.comeBack()
        assertFalse(activity.switch(R.id.switch_app_lock).isChecked)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_lock_auto_disabled)))
    }

    @Test
    fun failedForceLogoutCheckRetriesOnceAndStopsWithTheScreen() {
        // A name from the nanosecond clock, so this stored user can't clash with users other tests
        // have left in the shared data.
        val name = "u" + System.nanoTime()
        ApiStub.signIn(app, name)
        // a login elsewhere that the app can't read: every check fails
        ApiStub.editData { ApiStub.storedUser(it, name).put("logout_token", "elsewhere").put("last_login", JSONObject().put("at", 0)) }
        fun failures() = ShadowLog.getLogsForTag("MainActivity").count { it.msg.startsWith("检查强制退出状态失败") }
        val controller = launch()
        // Two failures arrive once the screen is up, before the clock is moved.
        ApiStub.awaitMain { failures() == 2 }
        // The third comes only after the looper clock moves 5 seconds, so that attempt is posted
        // with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        ApiStub.awaitMain { failures() == 3 }

        // Once the screen is destroyed, no check may run again: neither 30 more seconds of looper
        // clock nor the real wait below adds to the 3 failures.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, failures())
    }

    @Test
    fun wallpaperGuardNeedsVip() {
        logIn()
        val activity = launch().get()
        activity.switch(R.id.switch_wallpaper_protection).performClick()
        assertEquals("壁纸守护是VIP功能，请先开通VIP", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.switch(R.id.switch_wallpaper_protection).isChecked)
        assertFalse(WallpaperGuardManager.isWallpaperGuardEnabled(activity))
    }

    @Test
    fun wallpaperGuardOpensChooserAndHidesCardOnceRunning() {
        logIn(vip = true)
        val controller = launch()
        val activity = controller.get()
        val card = activity.findViewById<View>(R.id.card_wallpaper_protection)
        assertEquals(View.VISIBLE, card.visibility)
        activity.findViewById<View>(R.id.btn_turn_on_wallpaper).performClick()

        val component = ComponentName(activity, FanshenPaperService::class.java)
        // Other activities may be started first, so started intents are taken until the
        // live-wallpaper chooser; the sequence ends on null, so first() throws if the chooser
        // never started.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action == WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER }
        assertEquals(component, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))
        assertTrue(WallpaperGuardManager.isWallpaperGuardEnabled(activity))

        // the user picks this wallpaper in the chooser and returns
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        // With the permission granted above, this component becomes the set wallpaper, and coming
        // back then hides the card and shows the switch on.
        WallpaperManager.getInstance(app).setWallpaperComponent(component)
        controller.comeBack()
        assertEquals(View.GONE, card.visibility)
        assertTrue(activity.switch(R.id.switch_wallpaper_protection).isChecked)
    }
}
