/*
 * Renders the account settings screen for a signed-in, non-guest user and routes its actions:
 * upgrade, contact info, update check, logout and bottom-tab navigation. onCreate checks the
 * session first, and only then inflates the layout and calls initViews and initBottomNavigation,
 * which bind the lateinit views and attach listeners. The user's name and membership status come
 * from SessionManager, and the remaining VIP days are derived from the stored expiry string.
 * Logout passes a confirmation, an app-lock gate and a best-effort server notification before
 * performLogout clears local state and restarts the login task.
 */
package com.mivonix.sanciguo

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.DeviceLoginRequest
import com.mivonix.sanciguo.utils.AppLockTimerUtils
import com.mivonix.sanciguo.utils.AppUpdateManager
import com.mivonix.sanciguo.utils.BlacklistManager
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.utils.VipServiceManager

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : AppCompatActivity() {

    /**
     * Rows of the settings list, assigned in initViews; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var optionLogout: ConstraintLayout
    private lateinit var optionContactUs: ConstraintLayout
    private lateinit var optionCheckUpdate: ConstraintLayout

    /**
     * Created first in onCreate, before the login check, so every later method can rely on it.
     */
    private lateinit var sessionManager: SessionManager

    /**
     * Bottom tab containers; each must hold an ImageView at child 0 and a TextView at child 1,
     * because setSelectedNavItem and resetNavItems cast them that way.
     */
    private lateinit var navBlock: LinearLayout
    private lateinit var navBlacklist: LinearLayout
    private lateinit var navSettings: LinearLayout

    private lateinit var tvUsername: TextView
    private lateinit var tvVipTime: TextView
    private lateinit var btnUpgradeVip: Button

    companion object {
        private const val TAG = "SettingsActivity"
    }


    // 重写finish方法，禁用切换动画
    override fun finish() {
        // Every finish call in this class, including logout and tab switches, goes through here,
        // so all of them leave without an exit animation.
        super.finish()
        // 禁用切换动画
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionManager = SessionManager(this)

        // 检查用户是否已登录
        if (!sessionManager.isLoggedIn || sessionManager.isGuest) {
            // 用户未登录或是游客，重定向到登录/注册页面，设置登录页面显示的标志
            val intent = Intent(this, LoginActivity::class.java)
            // The extra asks LoginActivity for its login view; the guest paths below send the same
            // flag.
            intent.putExtra("SHOW_LOGIN", true)
            startActivity(intent)
            // finish plus return stop onCreate before setContentView, so no view is bound and
            // initViews never runs on this path.
            finish()
            return
        }

        enableEdgeToEdge()

        window.statusBarColor = ContextCompat.getColor(this, R.color.background)

        setContentView(R.layout.activity_settings)
        // With edge-to-edge the content draws under the status and navigation bars; padding the
        // root view by their insets keeps it clear of them, and the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings_main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        initViews()
        initBottomNavigation()
    }

    private fun initViews() {
        optionContactUs = findViewById(R.id.option_contact_us)
        optionCheckUpdate = findViewById(R.id.option_check_update)
        optionLogout = findViewById(R.id.option_logout)
        
        // 初始化用户信息相关视图
        tvUsername = findViewById(R.id.tv_username)
        tvVipTime = findViewById(R.id.tv_vip_time)
        btnUpgradeVip = findViewById(R.id.btn_upgrade_vip)
        
        // 显示用户信息
        displayUserInfo()
        
        // 设置应用版本信息
        updateVersionInfo()
        
        // 设置升级VIP按钮点击事件
        btnUpgradeVip.setOnClickListener {
            val intent = Intent(this, PremiumActivity::class.java)
            startActivity(intent)
        }

        optionLogout.setOnClickListener { confirmLogout() }

        optionContactUs.setOnClickListener {
            val dialog = AlertDialog.Builder(this, R.style.RoundedDialog)
                .setTitle("联系我们")
                .setMessage("QQ号：123456789")
                .setPositiveButton("确定", null)
                .create()

            // The positive button only exists once the dialog is shown, so its color and its
            // padding, given in raw pixels, are applied in the show listener.
            dialog.setOnShowListener { dialogInterface ->
                val alertDialog = dialogInterface as AlertDialog
                val buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                buttonPositive.setVisibility(View.VISIBLE)
                buttonPositive.setTextColor(ContextCompat.getColor(this, R.color.red))
                buttonPositive.setPadding(24, 12, 24, 12)
            }

            dialog.show()
        }

        optionCheckUpdate.setOnClickListener {
            showUpdateDialog()
        }
    }
    
    // 显示用户信息
    private fun displayUserInfo() {
        if (sessionManager.isGuest) {
            // 游客模式
            tvUsername.text = "游客"
            tvVipTime.text = "游客模式"
            // 提示用户登录/注册
            val loginTextViews = ArrayList<TextView>()
            findTextViewsInViewGroup(optionLogout, loginTextViews)
            if (loginTextViews.isNotEmpty()) {
                loginTextViews[0].text = "登录账号"
            }
            // 设置点击事件
            optionLogout.setOnClickListener {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("SHOW_LOGIN", true)
                startActivity(intent)
            }
        } else {
            // 正常用户
            val user = sessionManager.user
            if (user != null) {
                // 显示用户名
                tvUsername.text = user.username
                
                // 显示VIP到期时间
                if (user.isMember == 1 && user.memberExpireTime != null) {
                    // Only members (isMember == 1) with a stored expiry reach this branch;
                    // everyone else gets the non-VIP label.
                    try {
                        // 解析VIP到期时间
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val expireDate = dateFormat.parse(user.memberExpireTime)
                        val now = Date()
                        
                        if (expireDate != null && expireDate.after(now)) {
                            // 计算剩余天数
                            val diffMs = expireDate.time - now.time
                            // 1000*60*60*24 = 86,400,000 ms per day, which fits in an Int; the
                            // Long division truncates, so an expiry 36 hours away (129,600,000 ms)
                            // shows 1 day and anything under 24 hours shows 0.
                            val diffDays = diffMs / (1000 * 60 * 60 * 24)
                            
                            // More than 3000 whole days left (about 8.2 years) is shown as
                            // permanent membership instead of a count.
                            if (diffDays > 3000) {
                                tvVipTime.text = "永久会员"
                            } else {
                                tvVipTime.text = "VIP剩余：${diffDays}天"
                            }
                        } else {
                            // Reached when the expiry is now or already past, or when parse
                            // returned null.
                            tvVipTime.text = "VIP已过期"
                        }
                    } catch (e: Exception) {
                        tvVipTime.text = "VIP状态获取失败"
                        e.printStackTrace()
                    }
                } else {
                    tvVipTime.text = "非VIP用户"
                }
            } else {
                // 用户数据无效，需要重新登录
                startActivity(Intent(this, LoginActivity::class.java))
                // A logged-in session without stored user data is sent back to login, and this
                // screen closes.
                finish()
            }
        }
    }
    
    // 辅助方法：递归收集ViewGroup中的所有TextView
    private fun findTextViewsInViewGroup(viewGroup: ViewGroup, result: ArrayList<TextView>) {
        // Walks depth-first in child order; a Button is a TextView subclass, so it is collected,
        // and only non-TextView groups are descended into.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is TextView) {
                result.add(child)
            } else if (child is ViewGroup) {
                findTextViewsInViewGroup(child, result)
            }
        }
    }

    /**
     * The toast appears immediately; the outcome of the check and any further UI are left to
     * AppUpdateManager.
     */
    private fun showUpdateDialog() {
        // 显示正在检查更新的Toast
        Toast.makeText(this, "正在检查更新...", Toast.LENGTH_SHORT).show()
        
        // 使用AppUpdateManager检查更新
        AppUpdateManager.checkUpdate(this, true, true)
    }

    private fun updateVersionInfo() {
        try {
            // getPackageInfo can throw NameNotFoundException; any failure is only logged, and the
            // version label keeps its layout text.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            
            // 查找tv_version文本视图并更新
            val tvVersion = findViewById<TextView>(R.id.tv_version)
            tvVersion.text = "版本 $versionName"
        } catch (e: Exception) {
            Log.e(TAG, "获取版本信息失败", e)
        }
    }

    /**
     * Gates logout in this order: guests go straight to login, an active app lock blocks logout
     * and shows its remaining time, and otherwise a confirmation dialog starts the
     * server-then-local logout.
     */
    private fun confirmLogout() {
        // 检查是否是游客模式
        if (sessionManager.isGuest) {
            // 游客模式直接跳转到登录页面，显示登录界面
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("SHOW_LOGIN", true)
            startActivity(intent)
            // Returns without finish, so this screen stays below the login screen on the back
            // stack.
            return
        }
        
        // 检查应用锁定是否激活
        if (AppLockTimerUtils.isLockActive(this)) {
            // 如果锁定有效，获取剩余时间并显示
            val remainingTime = AppLockTimerUtils.getRemainingTimeString(this)
            val dialog = AlertDialog.Builder(this, R.style.RoundedDialog)
                .setTitle("操作受限")
                .setMessage("应用锁定期间无法退出登录，剩余锁定时间：$remainingTime")
                .setPositiveButton("我知道了", null)
                .create()

            dialog.setOnShowListener { dialogInterface ->
                val alertDialog = dialogInterface as AlertDialog
                val buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                buttonPositive.setVisibility(View.VISIBLE)
                buttonPositive.setTextColor(ContextCompat.getColor(this, R.color.red))
                buttonPositive.setPadding(24, 12, 24, 12)
            }

            dialog.show()
        } else {
            // This confirmation uses the AndroidX AlertDialog with default styling, unlike the
            // framework dialogs above.
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定") { _, _ ->
                    // 先调用 API 更新服务端设备状态
                    val user = sessionManager.user
                    val deviceId = sessionManager.deviceId
                    // Without a user or a device id there is nothing to report, so only the local
                    // logout runs.
                    if (user != null && deviceId != null) {
                        val logoutRequest = DeviceLoginRequest(
                            userId = user.id,
                            deviceId = deviceId,
                            deviceName = sessionManager.deviceName ?: "",
                            action = "logout"
                        )
                        // The request is asynchronous, and both callbacks call performLogout, so
                        // local logout happens whatever the server returns or if the call fails,
                        // but only after the call completes.
                        RetrofitClient.apiService.checkDeviceLogin(logoutRequest).enqueue(object : Callback<ApiResponse<Boolean>> {
                            override fun onResponse(call: Call<ApiResponse<Boolean>>, response: Response<ApiResponse<Boolean>>) {
                                if (response.isSuccessful) {
                                    Log.d(TAG, "设备登出成功")
                                } else {
                                    Log.e(TAG, "设备登出失败: ${response.code()}")
                                }
                                // 无论成功失败，都继续执行本地登出
                                performLogout()
                            }
                            override fun onFailure(call: Call<ApiResponse<Boolean>>, t: Throwable) {
                                Log.e(TAG, "设备登出请求失败: ${t.message}")
                                // 出错也继续执行本地登出
                                performLogout()
                            }
                        })
                    } else {
                        // 无用户信息，直接登出
                        performLogout()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Trims blacklist keywords and stops VIP services while the session still exists, then clears
     * it; internal visibility lets other classes in the module call it directly.
     */
    internal fun performLogout() {
        // 清理过多的屏蔽关键词
        BlacklistManager.cleanupExcessKeywords(this)
        
        // 停止所有VIP服务
        VipServiceManager.stopAllVipServices(this, false)
        
        // 清除本地会话
        sessionManager.clearSession()
        
        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK starts LoginActivity in a fresh task with every earlier
            // activity removed, so back cannot return to a signed-in screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun initBottomNavigation() {
        navBlock = findViewById(R.id.nav_block)
        navBlacklist = findViewById(R.id.nav_blacklist)
        navSettings = findViewById(R.id.nav_settings)

        // Must run after all three tabs are bound, because resetNavItems touches each of them.
        setSelectedNavItem(navSettings)

        navBlock.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance and removes the
            // activities above it instead of stacking a new copy; this screen then finishes.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            // 禁用过渡动画
            overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
            finish()
        }

        navBlacklist.setOnClickListener {
            val intent = Intent(this, BlacklistActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            // 禁用过渡动画
            overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
            finish()
        }

        // An empty listener keeps a tap on the current tab from doing anything.
        navSettings.setOnClickListener {
            // 当前已在设置页面
        }
    }

    private fun setSelectedNavItem(selectedItem: LinearLayout) {
        // Clearing all tabs first leaves exactly one tab highlighted red.
        resetNavItems()

        selectedItem.isSelected = true

        // These casts throw ClassCastException if the layout puts the children in a different
        // order.
        val icon = selectedItem.getChildAt(0) as ImageView
        val text = selectedItem.getChildAt(1) as TextView

        icon.setColorFilter(ContextCompat.getColor(this, R.color.red))
        text.setTextColor(ContextCompat.getColor(this, R.color.red))
    }

    private fun resetNavItems() {
        navBlock.isSelected = false
        navBlacklist.isSelected = false
        navSettings.isSelected = false

        val navItems = listOf(navBlock, navBlacklist, navSettings)
        for (item in navItems) {
            val icon = item.getChildAt(0) as ImageView
            val text = item.getChildAt(1) as TextView
            icon.setColorFilter(ContextCompat.getColor(this, R.color.grey))
            text.setTextColor(ContextCompat.getColor(this, R.color.grey))
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
