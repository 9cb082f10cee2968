/*
 * Signs a user in. onCreate binds the form, wires the login button and the register link, and
 * shows a one-button dialog when the launching intent carries FORCE_LOGOUT_MESSAGE. login() checks
 * the fields, disables the button and sends a LoginRequest with the SessionManager device id and
 * name through Retrofit's asynchronous enqueue. Both callbacks re-enable the button. A success
 * stores the returned User through SessionManager before MainActivity opens, and every other
 * outcome shows a toast.
 */
package com.mivonix.sanciguo

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.LoginRequest
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.utils.SessionManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 登录页：账号密码登录，成功后保存用户并进入主页。被强制下线时显示 FORCE_LOGOUT_MESSAGE。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sessionManager = SessionManager(this)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        findViewById<TextView>(R.id.tvLoginTitle).text = getString(R.string.welcome_to_blockerx)
        findViewById<TextView>(R.id.tvLoginHint).text = getString(R.string.welcome_subtitle)
        // The agreement line joins the two strings directly, with no separator.
        findViewById<TextView>(R.id.tvAgreement).text =
            getString(R.string.terms_agreement) + getString(R.string.terms_and_privacy)

        btnLogin.setOnClickListener { login() }
        findViewById<TextView>(R.id.tvRegisterNow).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        // getStringExtra gives null when the extra is absent, so a normal launch shows no dialog;
        // the null button listener just dismisses it.
        intent.getStringExtra("FORCE_LOGOUT_MESSAGE")?.let { message ->
            AlertDialog.Builder(this)
                .setTitle("下线通知")
                .setMessage(message)
                .setPositiveButton("我知道了", null)
                .show()
        }
    }

    private fun login() {
        // Only the username is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces count.
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until a callback runs, so repeated taps cannot start a second
        // request.
        btnLogin.isEnabled = false
        // getDeviceId creates and stores a UUID on first use, so every login from this install
        // carries the same id.
        val request = LoginRequest(username, password, sessionManager.deviceId, sessionManager.deviceName)
        RetrofitClient.getApiService().login(request).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                btnLogin.isEnabled = true
                val apiResponse = response.body()
                val user = apiResponse?.data
                // All three checks are needed: an HTTP 2xx with a status other than 1, or status 1
                // without user data, counts as a failure.
                if (response.isSuccessful && apiResponse?.status == 1 && user != null) {
                    sessionManager.saveUser(user)
                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    // 清空任务栈，返回键不会回到登录页
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                } else {
                    // The server's message is preferred. A non-2xx response has no parsed body, so
                    // the toast shows the HTTP code instead, e.g. 登录失败: 500.
                    val message = apiResponse?.message ?: "登录失败: ${response.code()}"
                    Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                }
            }

            // This runs for network or conversion errors where no HTTP code exists, so a fixed
            // message is shown and the throwable is only logged.
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                btnLogin.isEnabled = true
                Log.e(TAG, "登录请求失败", t)
                Toast.makeText(this@LoginActivity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
