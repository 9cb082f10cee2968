/*
 * Creates an account. register() checks that username, email and password are filled and that the
 * confirmation matches, then posts a RegisterRequest with Retrofit's enqueue. The button stays
 * disabled while the request is in flight, and both callbacks re-enable it. On success the
 * activity only finishes, returning to whatever started it. No session is saved and the user data
 * in the response is not read.
 */
package com.mivonix.sanciguo

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.RegisterRequest
import com.mivonix.sanciguo.model.User

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 注册页：注册成功后关闭，回到登录页登录。
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etPasswordConfirm: EditText
    private lateinit var btnRegister: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        etUsername = findViewById(R.id.etRegisterUsername)
        etEmail = findViewById(R.id.etRegisterEmail)
        etPassword = findViewById(R.id.etRegisterPassword)
        etPasswordConfirm = findViewById(R.id.etRegisterPasswordConfirm)
        btnRegister = findViewById(R.id.btnRegister)
        findViewById<TextView>(R.id.tvRegisterTitle).text = "注册账号"
        findViewById<TextView>(R.id.tvRegisterHint).text = getString(R.string.welcome_subtitle)

        btnRegister.setOnClickListener { register() }
    }

    private fun register() {
        // Username and email are trimmed, but the password and its confirmation are compared
        // untrimmed, so a trailing space in only one of them fails the match.
        val username = etUsername.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请填写用户名、邮箱和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // This runs after the empty check, so an empty confirmation reaches here only with a
        // filled password, and it fails as a mismatch.
        if (password != etPasswordConfirm.text.toString()) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        // The button is disabled until either callback runs, which blocks duplicate submissions.
        btnRegister.isEnabled = false
        RetrofitClient.getApiService().register(RegisterRequest(username, email, password))
            .enqueue(object : Callback<ApiResponse<User>> {
                override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                    btnRegister.isEnabled = true
                    val apiResponse = response.body()
                    // Unlike login, success needs no data in the body: status 1 on an HTTP 2xx is
                    // enough.
                    if (response.isSuccessful && apiResponse?.status == 1) {
                        Toast.makeText(this@RegisterActivity, "注册成功，请登录", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // A non-2xx response has no parsed body, so the toast falls back to the
                        // HTTP code, e.g. 注册失败: 409.
                        val message = apiResponse?.message ?: "注册失败: ${response.code()}"
                        Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }

                // No HTTP code exists for a transport or parse failure, so a fixed network message
                // is shown.
                override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                    btnRegister.isEnabled = true
                    Log.e(TAG, "注册请求失败", t)
                    Toast.makeText(this@RegisterActivity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            })
    }

    companion object {
        private const val TAG = "RegisterActivity"
    }
}
