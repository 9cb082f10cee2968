/*
 * Tests register, login, forced logout and logout against the API server that ApiStub starts
 * before each test. Screens are driven by filling fields and clicking, and ApiStub.awaitMain runs
 * the main looper until the network callbacks have arrived. Assertions read SessionManager and,
 * through ApiStub.dataFile, what the server stored for the account, such as its device id and
 * device log. Names come from System.nanoTime, so each test registers a new account.
 */
package com.mivonix.sanciguo

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.LoginRequest
import com.mivonix.sanciguo.model.RegisterRequest
import com.mivonix.sanciguo.model.UserInfoRequest
import com.mivonix.sanciguo.utils.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())
    private val api get() = RetrofitClient.getApiService()

    @Before
    fun setUp() = ApiStub.start()

    private fun newName() = "u" + System.nanoTime()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun registerThenLoginLandsOnMainScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The register link only starts RegisterActivity; the intent it sent is reused to build
        // that screen.
        login.findViewById<TextView>(R.id.tvRegisterNow).performClick()
        val registerIntent = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, registerIntent.component!!.className)

        val name = newName()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, registerIntent).setup().get()
        register.type(R.id.etRegisterUsername, name)
        register.type(R.id.etRegisterEmail, "$name@example.com")
        register.type(R.id.etRegisterPassword, "pw123456")
        register.type(R.id.etRegisterPasswordConfirm, "pw123456")
        register.findViewById<TextView>(R.id.btnRegister).performClick()
        // The test waits for RegisterActivity to finish, then logs in with the new account.
        ApiStub.awaitMain { register.isFinishing }

        login.type(R.id.etUsername, name)
        login.type(R.id.etPassword, "pw123456")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        ApiStub.awaitMain { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(name, session.user!!.username)
        assertTrue(session.isLoggedIn && !session.isGuest && session.logoutToken != null)
        // the server recorded this device for the account
        assertEquals(session.deviceId, ApiStub.storedUser(JSONObject(ApiStub.dataFile.readText()), name).getString("device_id"))
    }

    @Test
    fun badInputIsRefusedWithMessages() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.type(R.id.etRegisterUsername, newName())
        register.type(R.id.etRegisterEmail, "a@example.com")
        register.type(R.id.etRegisterPassword, "pw123456")
        // Mismatched passwords are refused on the device with a toast, and the screen stays open.
        register.type(R.id.etRegisterPasswordConfirm, "pw654321")
        register.findViewById<TextView>(R.id.btnRegister).performClick()
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        assertFalse(register.isFinishing)

        val name = newName()
        api.register(RegisterRequest(name, "$name@example.com", "pw123456")).execute()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.etUsername, name)
        // The missing password is caught before any request, so the toast shows at once. The wrong
        // password below needs awaitMain for the server's reply.
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())

        login.type(R.id.etPassword, "wrong-password")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        ApiStub.awaitMain { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun loginOnSecondDeviceMakesPeriodicCheckLogOut() {
        val name = newName()
        ApiStub.signIn(RuntimeEnvironment.getApplication(), name)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // the checks at start pass: the saved session is kept (as after an app restart)
        val start = System.currentTimeMillis()
        // Waiting 1.5 seconds lets the checks made at start complete; the main screen must still
        // be open with the saved session.
        ApiStub.awaitMain { System.currentTimeMillis() - start > 1500 }
        assertFalse(main.isFinishing)

        // The same account logs in from another device, which the server records, and the periodic
        // check on this device then reacts to that.
        api.login(LoginRequest(name, "pw123456", "other-device", "Other Phone")).execute()
        // a refresh of the user info (as after a payment) must not adopt the other device's token
        session.saveUser(api.getUserInfo(UserInfoRequest(session.user!!.id)).execute().body()!!.data!!)

        // the 30-second timer fires on its own thread and posts the check to the main looper
        ApiStub.awaitMain(45_000) { main.isFinishing }
        // awaitMain allows 45 seconds so one 30-second check can run. The forced logout starts
        // LoginActivity with a FORCE_LOGOUT_MESSAGE extra and clears the session.
        val next = shadowOf(main).nextStartedActivity
        controller.destroy()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertFalse(session.isLoggedIn)

        // Opening LoginActivity with that intent shows the extra's text unchanged in a dialog.
        Robolectric.buildActivity(LoginActivity::class.java, next).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(next.getStringExtra("FORCE_LOGOUT_MESSAGE"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun logoutFromSettingsLogsDeviceOutAndClearsSession() {
        val name = newName()
        ApiStub.signIn(RuntimeEnvironment.getApplication(), name)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.view.View>(R.id.option_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ApiStub.awaitMain { settings.isFinishing }

        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertFalse(session.isLoggedIn)
        val data = JSONObject(ApiStub.dataFile.readText())
        // device_log maps each user id, as a string, to that user's entries in order, so the last
        // entry is the latest action.
        val log = data.getJSONObject("device_log").getJSONArray(ApiStub.storedUser(data, name).getInt("id").toString())
        val last = log.getJSONObject(log.length() - 1)
        // session.deviceId is read after the session was cleared and still matches the logged
        // device, so the device id survives logout.
        assertEquals("logout" to session.deviceId, last.getString("action") to last.getString("device_id"))
    }
}
