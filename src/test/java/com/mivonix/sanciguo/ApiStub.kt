package com.mivonix.sanciguo

import android.content.Context
import android.os.Looper
import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.LoginRequest
import com.mivonix.sanciguo.model.RegisterRequest
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.utils.SessionManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the API stand-in from stubs/ once for the whole test run, on a free port with its own
 * data file, and points RetrofitClient at it through the `sanciguo.api.url` setting.
 */
object ApiStub {
    val dataFile: File
        get() = File(System.getProperty("sanciguo.api.data")!!)

    fun start() {
        if (System.getProperty("sanciguo.api.url") != null) return
        val data = File.createTempFile("api-data", ".json").apply { delete(); deleteOnExit() }
        val process = ProcessBuilder("python3", "stubs/api_server.py", "--port", "0", "--data", data.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("API stand-in did not start")
        System.setProperty("sanciguo.api.data", data.path)
        System.setProperty("sanciguo.api.url", Regex("http://\\S+/").find(line)!!.value)
    }

    /** Runs the main looper until [done] holds, while callbacks arrive from the network threads. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            Thread.sleep(20)
        }
    }

    /**
     * Registers and logs in a new user through the stand-in as this device and saves it as the
     * session's user, as LoginActivity does; with [memberUntil] the account is a member on the server.
     */
    fun signIn(context: Context, name: String = "u" + System.nanoTime(), memberUntil: String? = null): User {
        start()
        val api = RetrofitClient.getApiService()
        api.register(RegisterRequest(name, "$name@example.com", "pw123456")).execute()
        if (memberUntil != null) editData { storedUser(it, name).put("is_member", 1).put("member_expire_time", memberUntil) }
        val session = SessionManager(context)
        val user = api.login(LoginRequest(name, "pw123456", session.deviceId, session.deviceName)).execute().body()!!.data!!
        session.saveUser(user)
        return user
    }

    /** Edits the stand-in's data file. */
    fun editData(change: (JSONObject) -> Unit) {
        val data = JSONObject(dataFile.readText())
        change(data)
        dataFile.writeText(data.toString())
    }

    /** The stored row of user [name] in the stand-in's [data]. */
    fun storedUser(data: JSONObject, name: String): JSONObject = data.getJSONArray("users")
        .let { users -> (0 until users.length()).map { users.getJSONObject(it) } }.single { it.getString("username") == name }
}
