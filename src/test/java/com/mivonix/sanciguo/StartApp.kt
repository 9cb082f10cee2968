package com.mivonix.sanciguo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): Robolectric is the app's host here. This starts the API stand-in,
 * opens the launcher activity as a launcher would, follows the screen it hands on to, and prints
 * the texts of the visible views. Not part of the test run (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ApiStub.start()
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            activity = controller.create().get()
            // An activity that hands on in onCreate finishes there, and a launcher never resumes it.
            if (!activity.isFinishing) controller.start().postCreate(null).resume().visible()
            println("== ${activity.javaClass.simpleName}")
            intent = shadowOf(activity).nextStartedActivity
        }
        printTexts(activity!!.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { if (view is EditText) view.hint ?: "" else "" }
            if (text.isNotBlank()) println(if (view is EditText) "[$text]" else text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
