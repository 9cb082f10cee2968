package com.mivonix.sanciguo

import android.os.Looper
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
}
