/*
 * Main screen of the app. Users without a session are sent to LoginActivity; everyone else gets
 * four protection switches (uninstall protection, app lock, wallpaper guard, content block), a day
 * counter and the bottom navigation. Switch state is stored in SharedPreferences, mostly the
 * "app_settings" file, and every entry to the screen reconciles the switches with that state, with
 * the accessibility service status and with the app-lock timer. Turning uninstall protection or
 * content block from off to on downloads keyword lists into BlacklistManager's hidden keywords,
 * and turning them off removes those keywords. For signed-in users, a 30-second Timer polls the
 * server for a forced logout.
 */
package com.mivonix.sanciguo

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.mivonix.sanciguo.api.RetrofitClient
import com.mivonix.sanciguo.model.ApiResponse
import com.mivonix.sanciguo.model.ForceLogoutRequest
import com.mivonix.sanciguo.model.ForceLogoutResponse
import com.mivonix.sanciguo.model.ResetForceLogoutRequest
import com.mivonix.sanciguo.model.SensitiveKeyword
import com.mivonix.sanciguo.model.User
import com.mivonix.sanciguo.model.UserInfoRequest
import com.mivonix.sanciguo.service.FanshenPaperService
import com.mivonix.sanciguo.service.KeywordDetectionService
import com.mivonix.sanciguo.utils.AppLockTimerUtils
import com.mivonix.sanciguo.utils.AppUpdateManager
import com.mivonix.sanciguo.utils.BlacklistManager
import com.mivonix.sanciguo.utils.CounterUtils
import com.mivonix.sanciguo.utils.MembershipUtils
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.utils.VipServiceManager
import com.mivonix.sanciguo.utils.WallpaperGuardManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Some properties are declared below onCreate: the receiver flags, wallpaperSwitchUpdateReceiver
 * and the dialog references. They are still initialised when the instance is constructed, before
 * onCreate runs, so their place in the class body does not affect their use there.
 */
class MainActivity : AppCompatActivity() {
    
    /**
     * The lateinit view fields are assigned only in initViews, initBottomNavigation, initCounter
     * and initAccessibilityServiceItem. When onCreate returns early because there is no login,
     * none of them is set, so code that can run at destroy time must not read them.
     */
    private lateinit var tvCounter: TextView
    private lateinit var cardCounter: View
    private lateinit var imgKeyShield: ImageView
    private lateinit var imgGantanContent: ImageView
    // 底部导航栏按钮
    private lateinit var navBlock: LinearLayout
    private lateinit var navBlacklist: LinearLayout
    private lateinit var navSettings: LinearLayout
    
    // 无障碍服务开关项
    private lateinit var accessibilityServiceItem: ConstraintLayout
    private lateinit var switchAccessibilityService: Switch
    
    // 会话管理器
    private lateinit var sessionManager: SessionManager

    /**
     * One request code is shared by every storage requestPermissions call in this class, and
     * onRequestPermissionsResult ignores any other code.
     */
    private val storagePermissionRequestCode = 101

    // 会员状态更新广播接收器
    private val membershipUpdateReceiver = object : BroadcastReceiver() {
        // This receiver is registered in onCreate only after the login check passes. On its action
        // it reloads the user from the server through refreshUserInfo, which then refreshes the
        // membership-dependent UI and the expiry cleanup.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED") {
                Log.d(TAG, "收到会员状态更新广播")
                // 刷新用户信息
                refreshUserInfo()
            }
        }
    }

    /**
     * A main-thread handler used for the 300 ms delayed switch refresh in checkForUIUpdate and for
     * the force-logout retry. It is assigned near the end of onCreate, so onDestroy checks
     * isInitialized before using it.
     */
    private lateinit var handler: Handler

    /**
     * This card is visible while wallpaper guard is inactive. It is hidden once both the enabled
     * flag and the running check pass, and several paths below flip it.
     */
    private lateinit var cardWallpaperProtection: ConstraintLayout

    private lateinit var switchWallpaperProtection: Switch
    private lateinit var headerUninstallProtection: ConstraintLayout
    private lateinit var headerAppLock: ConstraintLayout
    private lateinit var switchUninstallProtection: Switch
    private lateinit var switchAppLock: Switch
    private lateinit var headerContentBlock: ConstraintLayout
    private lateinit var switchContentBlock: Switch
    private lateinit var btnTurnOnWallpaper: LinearLayout

    /**
     * Every finish of this activity replaces the closing transition with R.anim.no_animation. That
     * includes the finish after a bottom-navigation jump and the one in the forced logout.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化会话管理器
        sessionManager = SessionManager(this)
        
        // 检查是否已登录
        if (!sessionManager.isLoggedIn()) {
            // 如果未登录，跳转到登录页面
            startActivity(Intent(this, LoginActivity::class.java))
            // Calling finish inside onCreate makes the system go straight to onDestroy, skipping
            // onStart and onResume. The early return therefore leaves all views, the handler and
            // both receivers unset.
            finish()
            return
        }
        
        // 处理快捷方式启动
        intent?.let { handleShortcutIntent(it) }
        
        // 注册会员状态更新广播接收器
        try {
            // Both receivers use RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not
            // delivered to them. Each registration sets its flag only on success, and onDestroy
            // unregisters a receiver only when its flag is true, so a registration that threw is
            // never unregistered.
            registerReceiver(
                membershipUpdateReceiver,
                IntentFilter("com.mivonix.sanciguo.ACTION_MEMBERSHIP_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED
            )
            membershipReceiverRegistered = true
        } catch (e: Exception) {
            Log.e(TAG, "注册会员状态更新广播接收器失败: ${e.message}")
        }
        
        // 注册壁纸守护开关状态更新广播接收器
        try {
            registerReceiver(
                wallpaperSwitchUpdateReceiver,
                IntentFilter("com.mivonix.sanciguo.action.UPDATE_WALLPAPER_SWITCH"),
                Context.RECEIVER_NOT_EXPORTED
            )
            wallpaperSwitchReceiverRegistered = true
        } catch (e: Exception) {
            Log.e(TAG, "注册壁纸守护开关状态更新广播接收器失败: ${e.message}")
        }
        
        // 获取当前用户
        val user = sessionManager.getUser()
        
        // 如果用户不是访客，检查强制登出状态
        if (!sessionManager.isGuest() && user?.id != null && user.id > 0) {
            // This runs only for non-guest users with a positive id. The first check goes out
            // immediately, and the Timer's first run follows after FORCE_LOGOUT_CHECK_INTERVAL.
            // onResume repeats both calls through checkForUIUpdate, so a fresh launch sends two
            // immediate checks. The failure callback of this request posts to handler, which is
            // only assigned further down in onCreate.
            checkForceLogout()
            startForceLogoutCheckTimer()
            
            // 检查会员是否过期
            checkMembershipExpiration()
        }
        
        // 更新激活状态
        BlacklistManager.updateActivationStatus(this)
        
        // 检查防卸载功能状态
        val isUninstallProtectionEnabled = getUninstallProtectionState()
        if (isUninstallProtectionEnabled) {
            Log.d(TAG, "防卸载功能已开启，关键词将从服务器获取")
        }
        
        // 初始化完成后，检查无障碍服务状态与内容屏蔽开关状态是否一致
        val isAccessibilityEnabled = KeywordDetectionService.isAccessibilityServiceEnabled(this)
        val isContentBlockEnabled = getContentBlockState()
        
        // Content block only takes effect while the accessibility service is on. If the stored
        // flag is true but the service is off, the hidden content keywords are removed and the
        // flag is cleared before any view exists. If both are on, the sensitive keyword list is
        // requested again on every launch.
        if (!isAccessibilityEnabled && isContentBlockEnabled) {
            // 如果无障碍服务已关闭但内容屏蔽开关仍然开启，删除所有隐藏的内容屏蔽关键词
            Log.d(TAG, "检测到无障碍服务已关闭但内容屏蔽开关仍然开启，正在清理...")
            
            // 删除所有隐藏的内容屏蔽关键词
            val blacklistManager = BlacklistManager(this)
            blacklistManager.removeAllHiddenContentKeywords()
            Log.d(TAG, "应用启动时检测到状态不一致，已删除所有隐藏的内容屏蔽关键词")
            
            // 将内容屏蔽开关状态设置为关闭
            saveContentBlockState(false)
            Log.d(TAG, "已将内容屏蔽状态设置为关闭")
        } else if (isAccessibilityEnabled && isContentBlockEnabled) {
            // 如果无障碍服务已开启且内容屏蔽开关为开启状态，加载敏感词
            loadSensitiveKeywordsFromServer()
        }

        // 检查应用更新
        AppUpdateManager.checkUpdate(this, false)

        // Edge-to-edge drawing is enabled before the layout is set. The insets listener then pads
        // the root view R.id.main by the system bar insets, so content stays clear of the status
        // and navigation bars.
        enableEdgeToEdge()
        window.statusBarColor = ContextCompat.getColor(this, R.color.background)
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        
        // initViews must run after setContentView and before anything that reads the switch or
        // card fields. updateUIForMembershipStatus returns without touching the UI when no user is
        // stored.
        initViews()
        // 在onCreate中立即更新标题
        updateTitleWithUserType()
        // 更新UI以反映会员状态
        updateUIForMembershipStatus()
        initBottomNavigation()
        initCounter()
        // 设置计数器更新
        try {
            // A failure in the counter utilities is only logged, so the rest of onCreate still
            // runs.
            CounterUtils.checkAndUpdateCounter(this)
            // 设置定时任务，在每天0点更新数据
            CounterUtils.scheduleMidnightUpdate(this)
        } catch (e: Exception) {
            Log.e(TAG, "设置计数器更新失败: ${e.message}")
        }
        
        // 检查精确闹钟权限
        checkExactAlarmPermission()

        // The handler is assigned only here, after initViews, so no earlier step of onCreate can
        // post to it synchronously.
        handler = Handler(Looper.getMainLooper())
        
        // 初始化无障碍服务开关项
        initAccessibilityServiceItem()
        
        // 检查当前无障碍服务状态
        checkAccessibilityService()
    }
    
    /**
     * 处理快捷方式Intent
     */
    private fun handleShortcutIntent(intent: Intent) {
        // Only ACTION_VIEW intents that carry a shortcut_id extra are examined. The three known
        // ids are only logged; any other id, or a missing extra, is ignored.
        if (intent.action == Intent.ACTION_VIEW) {
            val shortcutId = intent.getStringExtra("shortcut_id")
            shortcutId?.let {
                when (it) {
                    "premium" -> {
                        Log.d(TAG, "处理'premium'快捷方式")
                    }
                    "stay" -> {
                        Log.d(TAG, "处理'stay'快捷方式")
                    }
                    "seeking" -> {
                        Log.d(TAG, "处理'seeking'快捷方式")
                    }
                }
            }
        }
    }
    
    // 处理应用运行时从快捷方式启动
    override fun onNewIntent(intent: Intent) {
        // A new intent delivered to this reused instance arrives here, so shortcuts reach
        // handleShortcutIntent from this path as well as from onCreate.
        super.onNewIntent(intent)
        handleShortcutIntent(intent)
    }

    private fun requestRequiredPermissions() {
        // On Android 11 (R) and above the only candidate is MANAGE_EXTERNAL_STORAGE; below it, the
        // read and write storage permissions are requested. Permissions already granted are
        // filtered out, and nothing happens when none remain.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (permissionsToRequest.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // All-files access cannot be granted through the runtime permission dialog, so the
                // user is sent to the system settings page for this package. The stored requesting
                // flag lets checkForUIUpdate finish the wallpaper setup when the user comes back.
                if (!Environment.isExternalStorageManager()) {
                    setRequestingFilePermission(true)
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                    Toast.makeText(this, "请授予管理所有文件的权限", Toast.LENGTH_LONG).show()
                    return
                }
            }
            ActivityCompat.requestPermissions(this, permissionsToRequest, storagePermissionRequestCode)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. On a grant the wallpaper cache is cleared and
        // the switch is set to true, which runs its change listener if it was unchecked.
        // setWallpaperService is posted 300 ms later on a new main-thread handler.
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "存储权限已授予")
                FanshenPaperService.clearSystemWallpaperCache()
                switchWallpaperProtection.isChecked = true
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    FanshenPaperService.setWallpaperService(this)
                }, 300)
            } else {
                Log.w(TAG, "存储权限被拒绝")
                Toast.makeText(this, "需要文件管理权限才能获取系统壁纸", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets a fixed title text; no user data is read.
     */
    private fun updateTitleWithUserType() {
        val titleView = findViewById<TextView>(R.id.tv_title)
        titleView.text = "屏蔽"
    }
    
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 启动定时检查强制退出状态的计时器
     */
    private var forceLogoutTimer: Timer? = null

    /**
     * A single Runnable instance is kept so that removeCallbacks can find a pending retry and drop
     * it before a new one is posted.
     */
    private val forceLogoutRetry = Runnable { checkForceLogout() }
    
    private fun startForceLogoutCheckTimer() {
        // The previous Timer is cancelled first, which keeps at most one poller alive even though
        // this is called from onCreate and from every onResume. java.util.Timer runs its task on
        // its own background thread, so the check is handed to the UI thread. With the 30000 ms
        // interval, the first check after a restart comes 30 s later and then every 30 s.
        forceLogoutTimer?.cancel()
        forceLogoutTimer =
            Timer().apply {
                schedule(
                    object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                checkForceLogout()
                            }
                        }
                    },
                    FORCE_LOGOUT_CHECK_INTERVAL,
                    FORCE_LOGOUT_CHECK_INTERVAL,
                )
            }
    }

    /**
     * 检查是否被强制退出登录
     */
    private fun checkForceLogout() {
        // Nothing is sent without a stored user, and a missing logout token is sent as an empty
        // string. Only a successful HTTP response whose data has forceLogout == true triggers the
        // logout. Unsuccessful HTTP responses are ignored, and the Timer tries again on its next
        // run.
        val user = sessionManager.getUser() ?: return
        val token = sessionManager.getLogoutToken()
        
        val request =
            ForceLogoutRequest(user.id, token ?: "")
        
        RetrofitClient.getApiService().checkForceLogout(request).enqueue(
            object : Callback<ApiResponse<ForceLogoutResponse>> {
                override fun onResponse(
                    call: Call<ApiResponse<ForceLogoutResponse>>,
                    response: Response<ApiResponse<ForceLogoutResponse>>,
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        if (apiResponse?.data?.forceLogout == true) {
                            // A default message is used when the server gives no reason. The
                            // logout time is optional and is appended only when present.
                            val message = apiResponse.data?.reason ?: "账号已在其他设备登录"
                            val logoutTime = apiResponse.data?.forcedLogoutTime
                            showForceLogoutDialog(message, logoutTime)
                        }
                    }
                }
                
                override fun onFailure(
                    call: Call<ApiResponse<ForceLogoutResponse>>,
                    t: Throwable,
                ) {
                    Log.e(TAG, "检查强制退出状态失败: ${t.message}")
                    // 网络错误时尝试重新检查：只保留一个待执行的重试，界面销毁后不再重试
                    handler.removeCallbacks(forceLogoutRetry)
                    if (!isDestroyed) handler.postDelayed(forceLogoutRetry, 5000)
                }
            },
        )
    }
    
    /**
     * 处理强制退出：清理数据并跳转到登录页面
     */
    private fun showForceLogoutDialog(
        message: String,
        logoutTime: String?,
    ) {
        // This method shows no dialog itself. The built message is passed to LoginActivity as
        // FORCE_LOGOUT_MESSAGE. For example, reason R with time T gives R, the re-login line, a
        // blank line and the time line; without a time, the last two are left out.
        val logoutMessage =
            if (logoutTime != null) {
                "$message\n请重新登陆。\n\n强制退出时间: $logoutTime"
            } else {
                "$message\n请重新登陆。"
            }

        // 重置强制退出状态
        val userId = sessionManager.getUser()?.id ?: 0
        // The user id has to be read before clearSession runs below. A missing user yields 0,
        // which skips the server reset.
        if (userId > 0) {
            resetForceLogout(userId)
        }

        // 清理多余的内容屏蔽关键词
        BlacklistManager.cleanupExcessKeywords(this)

        // 停止所有VIP服务
        VipServiceManager.stopAllVipServices(this, false)

        // 清除会话数据
        sessionManager.clearSession()

        // 跳转到登录页面
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back from the
        // login screen cannot return to this screen. finish is still called for this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("FORCE_LOGOUT_MESSAGE", logoutMessage)
        startActivity(intent)
        finish()
    }

    /**
     * 重置强制退出状态
     */
    private fun resetForceLogout(userId: Int) {
        // The reset request does not block the logout flow; its outcome is only logged by
        // ResetForceLogoutCallback.
        val request = ResetForceLogoutRequest(userId)
        RetrofitClient.getApiService().resetForceLogout(request)
            .enqueue(ResetForceLogoutCallback(userId))
    }

    // 重置强制退出状态请求的回调，只记录结果
    private class ResetForceLogoutCallback<T>(private val userId: Int) : Callback<T> {
        /**
         * This is a nested class, not an inner one, so it holds only the user id and no reference
         * to the activity. A request still pending after logout therefore keeps no finished
         * activity alive. The type parameter lets it serve whatever response type resetForceLogout
         * returns.
         */
        override fun onResponse(call: Call<T>, response: Response<T>) {
            Log.d(TAG, "重置强制退出状态完成，用户ID: $userId，响应码: ${response.code()}")
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.e(TAG, "重置强制退出状态失败，用户ID: $userId: ${t.message}")
        }
    }

    /**
     * Every cleanup step is guarded by a flag, a null check or isInitialized, because onCreate may
     * have returned before any of these was set up.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 移除广播接收器
        if (membershipReceiverRegistered) {
            try {
                unregisterReceiver(membershipUpdateReceiver)
                membershipReceiverRegistered = false
            } catch (e: Exception) {
                Log.e(TAG, "注销广播接收器失败: ${e.message}")
            }
        }
        
        // 移除壁纸守护开关广播接收器
        if (wallpaperSwitchReceiverRegistered) {
            try {
                unregisterReceiver(wallpaperSwitchUpdateReceiver)
                wallpaperSwitchReceiverRegistered = false
            } catch (e: Exception) {
                Log.e(TAG, "注销壁纸守护开关状态更新广播接收器失败: ${e.message}")
            }
        }
        
        // The poller and a pending retry hold a reference to this activity, so they are stopped
        // when the activity is destroyed.
        forceLogoutTimer?.cancel()
        forceLogoutTimer = null
        if (::handler.isInitialized) handler.removeCallbacks(forceLogoutRetry)
    }

    /**
     * This flag is set to true only after a successful registerReceiver in onCreate, and back to
     * false after unregistering.
     */
    private var membershipReceiverRegistered = false

    /**
     * The keyword endpoints check code == 0, but this one accepts a response only when status == 1
     * and data is non-null. The new user is saved before the UI refresh, so
     * updateUIForMembershipStatus and checkMembershipExpiration read the updated membership.
     */
    private fun refreshUserInfo() {
        val user = sessionManager.getUser() ?: return
        val request = UserInfoRequest(user.id)
        
        // 直接使用API请求而不是MembershipUtils
        RetrofitClient.getApiService().getUserInfo(request).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    if (apiResponse != null && apiResponse.status == 1 && apiResponse.data != null) {
                        // 更新本地用户信息
                        sessionManager.saveUser(apiResponse.data)
                        Log.d(TAG, "刷新用户信息成功，会员状态: ${apiResponse.data.isMember}")
                        
                        // 强制更新UI
                        runOnUiThread {
                            updateUIForMembershipStatus()
                            
                            // 检查会员是否过期，如果过期则调用重置方法
                            checkMembershipExpiration()
                        }
                    } else {
                        Log.e(TAG, "刷新用户信息失败: ${apiResponse?.message}")
                    }
                } else {
                    Log.e(TAG, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                Log.e(TAG, "刷新用户信息失败", t)
            }
        })
    }
    
    /**
     * 根据会员状态更新UI
     */
    private fun updateUIForMembershipStatus() {
        // Membership is computed on the calling thread, and the view work is posted to the UI
        // thread.
        val user = sessionManager.getUser() ?: return
        val isActiveMember = MembershipUtils.isActiveMember(user)
        
        // 在UI线程中更新
        runOnUiThread {
            val premiumIcon = findViewById<ImageView>(R.id.img_premium)
            premiumIcon?.visibility = if (isActiveMember) View.GONE else View.GONE

            // 更新功能按钮状态
            updateFeaturesAvailability(isActiveMember)
            
            // 记录状态变化
            Log.d(TAG, "UI已根据会员状态更新: $isActiveMember")
        }
    }
    
    /**
     * 检查会员是否已过期，如果已过期则重置某些功能
     */
    private fun checkMembershipExpiration() {
        // Only a user whose isMember field is still 1 while MembershipUtils no longer reports
        // active membership triggers cleanupExcessKeywords. Non-members, active members and a
        // missing user are left alone.
        val user = sessionManager.getUser()
        if (user != null && user.isMember == 1 && !MembershipUtils.isActiveMember(user)) {
            // 会员已过期但is_member仍然是1，重置部分功能
            Log.d(TAG, "会员已过期，重置部分会员功能")
            
            // 移除多余的黑名单关键词
            BlacklistManager.cleanupExcessKeywords(this)
        }
    }
    
    /**
     * 更新功能可用性UI
     */
    private fun updateFeaturesAvailability(isActiveMember: Boolean) {
    }

    /**
     * 检查悬浮窗权限，没有则引导用户去设置中开启
     */
    private fun checkOverlayPermission() {
        // The dialog is shown only when drawing overlays is not allowed, and its positive button
        // opens the overlay settings page for this package. Button colours and padding are set in
        // the show listener because the dialog's buttons only exist once it is shown; the other
        // AlertDialogs here follow the same pattern.
        if (!Settings.canDrawOverlays(this)) {
            val alertDialog =
                AlertDialog.Builder(this, R.style.RoundedDialog)
                    .setTitle("需要悬浮窗权限")
                    .setMessage("为了在检测到关键词时显示图片，请允许应用使用悬浮窗权限。")
                    .setPositiveButton("去设置") { _, _ ->
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    }
                    .setNegativeButton("取消", null)
                    .create()

            alertDialog.setOnShowListener { dialog ->
                val posBtn =
                    (dialog as AlertDialog).getButton(
                        AlertDialog.BUTTON_POSITIVE,
                    )
                val negBtn =
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                posBtn.visibility = View.VISIBLE
                negBtn.visibility = View.VISIBLE
                posBtn.setTextColor(ContextCompat.getColor(this, R.color.red))
                negBtn.setTextColor(ContextCompat.getColor(this, R.color.grey))
                posBtn.setPadding(24, 12, 24, 12)
                negBtn.setPadding(24, 12, 24, 12)
            }

            alertDialog.show()
        }
    }

    /**
     * 检查是否有精确闹钟权限
     * 如果没有则引导用户去设置中开启
     */
    private fun checkExactAlarmPermission() {
        // canScheduleExactAlarms exists from Android 12 (S), and nothing is checked below that.
        // When the permission is missing, a toast is shown and the settings page opens on every
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                Toast.makeText(this, "需要精确闹钟权限以提供计时功能", Toast.LENGTH_LONG).show()
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                startActivity(intent)
            }
        }
    }

    /**
     * Finds the views and installs all switch listeners. The listeners are attached only after
     * updateSwitchState and the accessibility check below, so restoring the switches here runs
     * none of the permission, membership or confirmation flows.
     */
    private fun initViews() {
        // 获取计数器相关视图
        imgKeyShield = findViewById(R.id.img_key_shield)
        tvCounter = findViewById(R.id.tv_counter)
        cardCounter = findViewById(R.id.card_counter)
        imgGantanContent = findViewById(R.id.img_gantan_content)
        
        // 设置皇冠点击事件，跳转到会员页面
        imgKeyShield.setOnClickListener {
            val intent = Intent(this, PremiumActivity::class.java)
            startActivity(intent)
        }
        // 内容屏蔽相关
        findViewById<CardView>(R.id.card_content_block).visibility = View.VISIBLE
        findViewById<CardView>(R.id.card_accessibility_service).visibility = View.GONE
        imgGantanContent.setOnClickListener {
            showContentBlockInfoDialog()
        }

        // 防卸载、应用锁、壁纸守护相关
        headerUninstallProtection = findViewById(R.id.header_uninstall_protection)
        headerAppLock = findViewById(R.id.header_app_lock)
        cardWallpaperProtection = findViewById(R.id.card_wallpaper_protection)
        btnTurnOnWallpaper = findViewById(R.id.btn_turn_on_wallpaper)
        btnTurnOnWallpaper.setOnClickListener {
            // 触发开启流程
            switchWallpaperProtection.isChecked = true
        }
        headerContentBlock = findViewById(R.id.header_content_block)

        switchUninstallProtection = findViewById(R.id.switch_uninstall_protection)
        switchAppLock = findViewById(R.id.switch_app_lock)
        switchWallpaperProtection = findViewById(R.id.switch_wallpaper_protection)
        switchContentBlock = findViewById(R.id.switch_content_block)

        updateSwitchState()
        
        // 添加安全检查：界面加载时直接验证无障碍服务状态
        if (!KeywordDetectionService.isAccessibilityServiceEnabled(this)) {
            if (switchContentBlock.isChecked) {
                switchContentBlock.isChecked = false
            }
        }

        // 教程按钮点击事件
        findViewById<LinearLayout>(R.id.btn_tutorial).setOnClickListener {
            val url = "https://tutorial.example/wiki/guide"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Without an app that can open the link, startActivity throws; the exception is caught
            // and reported with a toast.
            try {
                startActivity(browserIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show()
                Log.e(TAG, "无法打开浏览器: ${e.message}")
            }
        }

        // 1. 防卸载
        switchUninstallProtection.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Turning protection on requires active membership. For non-members the switch is
                // reset and the membership screen is opened.
                val user = sessionManager.getUser()
                val isMember = MembershipUtils.isActiveMember(user)
                if (!isMember) {
                    switchUninstallProtection.isChecked = false
                    val intent = Intent(this, PremiumActivity::class.java)
                    startActivity(intent)
                    return@setOnCheckedChangeListener
                }
            }

            if (!isChecked) {
                // 检查应用锁定状态
                if (AppLockTimerUtils.isLockActive(this) && getAppLockState()) {
                    // 应用锁定状态下不能关闭防卸载
                    showFeatureLockActiveDialog("防卸载保护")
                    // The lock counts as active only when the app-lock timer is running and the
                    // stored app_lock flag is true. Restoring the switch reruns this listener with
                    // isChecked true, which for a member only re-saves true. The stored flag was
                    // never cleared, so no keyword download starts.
                    switchUninstallProtection.isChecked = true
                    return@setOnCheckedChangeListener
                }

                // 显示确认对话框（不可点击其他区域关闭）
                val alertDialog =
                    AlertDialog.Builder(
                        this,
                        R.style.RoundedDialog,
                    )
                        .setTitle("确认关闭")
                        .setMessage("确定要关闭防卸载功能吗？关闭后将无法阻止应用被卸载。\n\n开启应用锁，可防止关闭防卸载功能")
                        .setPositiveButton("确认关闭") { _, _ ->
                            // 用户确认关闭，正常执行关闭操作
                            saveUninstallProtectionState(isChecked)
                        }
                        .setNegativeButton("取消") { _, _ ->
                            // 用户取消，恢复开关状态为开启
                            switchUninstallProtection.isChecked = true
                        }
                        .create()
                // Back and outside taps cannot dismiss this dialog, so the user must pick a
                // button: confirming saves false, and cancelling restores the switch. The stored
                // flag stays true until the user confirms.
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)

                // 在show前设置按钮样式
                alertDialog.setOnShowListener { dialog ->
                    val posBtn =
                        (dialog as AlertDialog).getButton(
                            AlertDialog.BUTTON_POSITIVE,
                        )
                    val negBtn =
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    posBtn.visibility = View.VISIBLE
                    negBtn.visibility = View.VISIBLE
                    posBtn.setTextColor(ContextCompat.getColor(this, R.color.red))
                    negBtn.setTextColor(ContextCompat.getColor(this, R.color.grey))
                    posBtn.setPadding(24, 12, 24, 12)
                    negBtn.setPadding(24, 12, 24, 12)
                }

                alertDialog.show()
                return@setOnCheckedChangeListener
            } else {
                // 开启防卸载
                saveUninstallProtectionState(isChecked)
            }
        }

        // 2. 应用锁
        switchAppLock.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // 开启应用锁定
                showAppLockDialog()
            } else {
                // 关闭应用锁定
                // 检查当前是否在锁定期中
                if (AppLockTimerUtils.isLockActive(this) && getAppLockState()) {
                    // 在锁定期内，不能关闭应用锁
                    showLockActiveDialog()
                    // Checking the switch opens the timer dialog, which stores app_lock only on
                    // confirm. Unchecking while the lock is active shows the remaining time and
                    // restores the switch. Otherwise the timer state and the stored flag are
                    // cleared at once, without a confirmation dialog.
                    switchAppLock.isChecked = true
                } else {
                    // 不在锁定期，直接关闭
                    AppLockTimerUtils.clearLockStatus(this)
                    saveAppLockState(false)
                }
            }
        }

        // 3. 壁纸守护
        switchWallpaperProtection.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // On Android 11 (R) and above the guard needs all-files access; without it the
                // user is sent to settings, the requesting flag is stored and the switch is reset.
                // After that, VIP status and a successful startWallpaperGuard are required. If the
                // wallpaper service is not running yet, setWallpaperService is called and the card
                // stays visible until checkForUIUpdate sees both checks pass.
                // wallpaper_guard_enabled is written only on success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Environment.isExternalStorageManager()) {
                        setRequestingFilePermission(true)
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.data = Uri.fromParts("package", packageName, null)
                        startActivity(intent)
                        Toast.makeText(this, "请授予管理所有文件的权限", Toast.LENGTH_LONG).show()
                        switchWallpaperProtection.isChecked = false
                        return@setOnCheckedChangeListener
                    }
                    if (VipServiceManager.isVipMember(this)) {
                        val success = WallpaperGuardManager.startWallpaperGuard(this)
                        if (success) {
                            // 先设置服务，成功后再隐藏卡片
                            if (!WallpaperGuardManager.isWallpaperServiceRunning(this)) {
                                FanshenPaperService.setWallpaperService(this)
                            } else {
                                cardWallpaperProtection.visibility = View.GONE
                            }
                            getSharedPreferences("wallpaper_guard_prefs", MODE_PRIVATE)
                                .edit()
                                .putBoolean("wallpaper_guard_enabled", true)
                                .apply()
                        } else {
                            switchWallpaperProtection.isChecked = false
                        }
                    } else {
                        switchWallpaperProtection.isChecked = false
                        Toast.makeText(this, "壁纸守护是VIP功能，请先开通VIP", Toast.LENGTH_LONG)
                            .show()
                    }
                } else {
                    // Below Android 11 a runtime storage request takes the place of the settings
                    // page. The switch is reset now, and onRequestPermissionsResult sets it again
                    // on a grant, which reruns this listener with the permission present.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            storagePermissionRequestCode
                        )
                        switchWallpaperProtection.isChecked = false
                        return@setOnCheckedChangeListener
                    }
                    if (VipServiceManager.isVipMember(this)) {
                        val success = WallpaperGuardManager.startWallpaperGuard(this)
                        if (success) {
                            // 先设置服务，成功后再隐藏卡片
                            if (!WallpaperGuardManager.isWallpaperServiceRunning(this)) {
                                FanshenPaperService.setWallpaperService(this)
                            } else {
                                cardWallpaperProtection.visibility = View.GONE
                            }
                            getSharedPreferences("wallpaper_guard_prefs", MODE_PRIVATE)
                                .edit()
                                .putBoolean("wallpaper_guard_enabled", true)
                                .apply()
                        } else {
                            switchWallpaperProtection.isChecked = false
                        }
                    } else {
                        switchWallpaperProtection.isChecked = false
                        Toast.makeText(this, "壁纸守护是VIP功能，请先开通VIP", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            } else {
                // Turning the guard off stops it and shows the card again. Assigning false to a
                // switch that is already false triggers no further callback.
                WallpaperGuardManager.stopWallpaperGuard(this)
                switchWallpaperProtection.isChecked = false
                cardWallpaperProtection.visibility = View.VISIBLE
            }
        }

        // 4. 内容屏蔽
        switchContentBlock.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // 内容屏蔽必须开通无障碍，未开启无障碍不能开
                val isAccessibilityEnabled = KeywordDetectionService.isAccessibilityServiceEnabled(this)
                // Turning content block on needs the accessibility service. Without it, the prompt
                // dialog is shown and the switch is reset, leaving the stored flag unchanged.
                if (!isAccessibilityEnabled) {
                    // 弹出弹窗，点击触发无障碍开启，此时不能产生开关状态的变化
                    showAccessibilityServiceDialog()
                    // 恢复开关状态关闭
                    switchContentBlock.isChecked = false
                    return@setOnCheckedChangeListener
                }
                
                // 检查内容屏蔽开关是否已经处于开启状态
                val contentBlockEnabled = getContentBlockState()
                // Because an already-true stored flag ends here, switching back on from code does
                // not download the keyword list a second time.
                if (contentBlockEnabled) {
                    // 如果已经处于开启状态，则跳过保存操作
                    Log.d(TAG, "内容屏蔽已经处于开启状态，跳过保存操作")
                    return@setOnCheckedChangeListener
                }
                
                // 直接切换状态
                saveContentBlockState(isChecked)
            } else {
                // 检查应用锁定状态，如果正在锁定期则不允许关闭
                // The same two-part lock test as the other switches. Re-checking the switch calls
                // this listener again with isChecked true; that call exits early if content_block
                // is already stored as true.
                if (AppLockTimerUtils.isLockActive(this) && getAppLockState()) {
                    // 如果应用已锁定且在锁定期内，显示锁定消息并恢复开关状态
                    showFeatureLockActiveDialog("内容屏蔽")
                    switchContentBlock.isChecked = true
                    return@setOnCheckedChangeListener
                }
                
                // 显示确认对话框
                val alertDialog =
                    AlertDialog.Builder(
                        this,
                        R.style.RoundedDialog,
                    )
                        .setTitle("确认关闭")
                        .setMessage("确定要关闭内容屏蔽功能吗？关闭后将无法屏蔽不良内容。\n\n开启防卸载开关，可防止关闭内容屏蔽功能")
                        .setPositiveButton("确认关闭") { _, _ ->
                            // 用户确认关闭，正常执行关闭操作
                            saveContentBlockState(false)
                        }
                        .setNegativeButton("取消") { _, _ ->
                            // 用户取消，恢复开关状态为开启
                            switchContentBlock.isChecked = true
                        }
                        .create()

                // 在show前设置按钮样式
                alertDialog.setOnShowListener { dialog ->
                    val posBtn =
                        (dialog as AlertDialog).getButton(
                            AlertDialog.BUTTON_POSITIVE,
                        )
                    val negBtn =
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    posBtn.visibility = View.VISIBLE
                    negBtn.visibility = View.VISIBLE
                    posBtn.setTextColor(ContextCompat.getColor(this, R.color.red))
                    negBtn.setTextColor(ContextCompat.getColor(this, R.color.grey))
                    posBtn.setPadding(24, 12, 24, 12)
                    negBtn.setPadding(24, 12, 24, 12)
                }

                // Confirming calls saveContentBlockState(false), which removes the hidden content
                // keywords. Cancelling sets the switch back to true, and the listener then finds
                // content_block still true and returns without saving.
                alertDialog.show()
            }
        }
    }

    /**
     * This screen is the block tab, so its item is highlighted and clicking it does nothing. The
     * blacklist tab replaces this activity: CLEAR_TOP with SINGLE_TOP reuses an existing instance,
     * and finish closes this one without animation.
     */
    private fun initBottomNavigation() {
        // 初始化底部导航按钮
        navBlock = findViewById(R.id.nav_block)
        navBlacklist = findViewById(R.id.nav_blacklist)
        navSettings = findViewById(R.id.nav_settings)
        
        // 设置初始选中状态 (屏蔽)
        setSelectedNavItem(navBlock)
        
        // 设置点击事件
        navBlock.setOnClickListener {
            // 已经在主页面，不做任何处理
        }
        
        navBlacklist.setOnClickListener {
            val intent = Intent(this, BlacklistActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            // 调用 overridePendingTransition(0, 0) 防止出现额外的动画效果
            overridePendingTransition(0, 0)
            finish()
        }
        
        // Settings is reachable only in a logged-in non-guest session. Others get LoginActivity
        // with SHOW_LOGIN, and this activity stays on the back stack because finish is not called.
        navSettings.setOnClickListener {
            // 检查是否已登录，如果已登录则跳转到设置界面
            if (sessionManager.isLoggedIn() && !sessionManager.isGuest()) {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                // 调用 overridePendingTransition(0, 0) 防止出现额外的动画效果
                overridePendingTransition(0, 0)
                finish()
            } else {
                // 如果未登录或是游客身份，跳转到登录界面
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("SHOW_LOGIN", true)
                startActivity(intent)
                // 调用 overridePendingTransition(0, 0) 防止出现额外的动画效果
                overridePendingTransition(0, 0)
            }
        }
    }
    
    // 设置选中的导航按钮，取消其他按钮的选中状态
    private fun setSelectedNavItem(selectedItem: LinearLayout) {
        // 重置所有按钮状态
        resetNavItems()
        
        // 设置选中按钮
        selectedItem.isSelected = true
        // Each nav item must have an ImageView as child 0 and a TextView as child 1; any other
        // layout makes these casts throw ClassCastException. resetNavItems greys all three items
        // first, so only the selected one ends up red.
        val icon = selectedItem.getChildAt(0) as ImageView
        val text = selectedItem.getChildAt(1) as TextView
        
        // 应用选中状态样式
        icon.setColorFilter(ContextCompat.getColor(this, R.color.red))
        text.setTextColor(ContextCompat.getColor(this, R.color.red))
    }
    
    // 重置所有导航按钮状态
    private fun resetNavItems() {
        // 所有按钮都设为未选中
        navBlock.isSelected = false
        navBlacklist.isSelected = false
        navSettings.isSelected = false
        
        // 遍历所有按钮，重置颜色
        for (item in listOf(navBlock, navBlacklist, navSettings)) {
            val icon = item.getChildAt(0) as ImageView
            val text = item.getChildAt(1) as TextView
            
            // 应用未选中状态样式
            icon.setColorFilter(ContextCompat.getColor(this, R.color.grey))
            text.setTextColor(ContextCompat.getColor(this, R.color.grey))
        }
    }

    /**
     * Sets the given switch to match active membership and, for non-members, also shows the
     * upgrade dialog. A changed value runs that switch's change listener.
     */
    private fun checkPremiumStatus(premiumSwitch: Switch) {
        val user = sessionManager.getUser()
        val isVip = MembershipUtils.isActiveMember(user)
        
        if (!isVip) {
            premiumSwitch.isChecked = false
            showPremiumDialog()
        } else {
            premiumSwitch.isChecked = true
        }
    }

    private fun showPremiumDialog() {
        // 判断是否是过期会员
        val user = sessionManager.getUser()
        // isMember == 1 without active membership is treated as expired and gets the renewal text.
        // Every other case, including no stored user, gets the upgrade text.
        val message =
            if (user != null && user.isMember == 1) {
                "您的会员已过期，请续费以继续使用此功能"
            } else {
                "此功能仅限高级版用户使用，是否升级？"
            }

        AlertDialog
            .Builder(
                this,
                R.style.RoundedDialog,
            )
            .setTitle("升级高级版")
            .setMessage(message)
            .setPositiveButton("升级") { _, _ ->
                startActivity(Intent(this, PremiumActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .create()
            .apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE)
                        .apply {
                            visibility = View.VISIBLE
                            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.red))
                            setPadding(24, 12, 24, 12)
                        }
                    getButton(AlertDialog.BUTTON_NEGATIVE)
                        .apply {
                            visibility = View.VISIBLE
                            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.grey))
                            setPadding(24, 12, 24, 12)
                        }
                }
            }
            .show()
    }

    /**
     * Restores all four switches from stored state. It is called from initViews before any
     * listener exists, and from the delayed block in checkForUIUpdate after they exist; there,
     * each changed isChecked runs that switch's listener.
     */
    private fun updateSwitchState() {
        val user = sessionManager.getUser()
        val isActiveMember = MembershipUtils.isActiveMember(user)
        
        val appLockEnabled = getAppLockState()
        // A stored app_lock flag with an expired timer counts as finished: the timer state and the
        // flag are cleared and the switch is unchecked. An active timer keeps the switch on, and
        // no stored flag keeps it off.
        if (appLockEnabled) {
            val isLocked = AppLockTimerUtils.isLockActive(this)
            if (!isLocked) {
                checkAutoDisableAppLock() // 先提示到期，clearLockStatus 会清掉到期标记
                AppLockTimerUtils.clearLockStatus(this)
                saveAppLockState(false)
                switchAppLock.isChecked = false
            } else {
                switchAppLock.isChecked = true
            }
        } else {
            switchAppLock.isChecked = false
        }

        // 壁纸守护
        val wallpaperGuardEnabled =
            WallpaperGuardManager
                .isWallpaperGuardEnabled(this)
        val wallpaperServiceRunning =
            WallpaperGuardManager
                .isWallpaperServiceRunning(this)
        // Wallpaper guard counts as on only when both the enabled flag and the running check pass.
        // For example, enabled with the service stopped shows the switch off and the card visible.
        val wallpaperGuardActive = wallpaperGuardEnabled && wallpaperServiceRunning
        switchWallpaperProtection.isChecked = wallpaperGuardActive
        cardWallpaperProtection.visibility = if (wallpaperGuardActive) View.GONE else View.VISIBLE

        // 防卸载
        val uninstallProtectionEnabled = getUninstallProtectionState()
        // Uninstall protection is a membership feature. A stored true for a user without active
        // membership is switched off and saved as false, which also removes the hidden uninstall
        // keywords.
        if (uninstallProtectionEnabled && !isActiveMember) {
            switchUninstallProtection.isChecked = false
            saveUninstallProtectionState(false)
        } else {
            switchUninstallProtection.isChecked = uninstallProtectionEnabled
        }

        findViewById<ImageView>(R.id.img_crown_2).visibility = View.VISIBLE
        // 内容屏蔽
        val contentBlockEnabled = getContentBlockState()
        // This only mirrors the stored flag. Reconciliation with the accessibility service happens
        // earlier, in onCreate and through updateAccessibilityServiceStatus.
        switchContentBlock.isChecked = contentBlockEnabled
    }

    /**
     * Shows the stored day count and label; tapping the counter card opens the edit dialog.
     */
    private fun initCounter() {
        tvCounter = findViewById(R.id.tv_counter)
        cardCounter = findViewById(R.id.card_counter)
        updateCounterDisplay()
        cardCounter.setOnClickListener {
            showEditCounterDialog()
        }
    }

    private fun updateCounterDisplay() {
        val days = CounterUtils.getCounterDays(this)
        tvCounter.text = days.toString()
        val label = CounterUtils.getCounterLabel(this)
        findViewById<TextView>(R.id.tv_counter_label).text = label
    }

    private fun showEditCounterDialog() {
        val currentDays = CounterUtils.getCounterDays(this)
        val currentLabel = CounterUtils.getCounterLabel(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_counter, null)
        // 输入框：标签，天数
        val etLabel = dialogView.findViewById<EditText>(R.id.edit_counter_label)
        val etDays = dialogView.findViewById<EditText>(R.id.edit_counter_days)
        etLabel.setText(currentLabel)
        etDays.setText(currentDays.toString())
        AlertDialog.Builder(this, R.style.RoundedDialog)
            .setTitle("天数补签")
            .setView(dialogView)
            .setPositiveButton("确定") { _, _ ->
                try {
                    // Each field is applied on its own. A non-numeric days entry keeps the current
                    // value: for example, a current 12 with input "abc" saves 12. A negative
                    // number shows a toast and saves nothing for days, but the label is still
                    // processed.
                    var daysToSave = currentDays
                    val daysInput = etDays.text.toString()
                    val newDays = daysInput.toIntOrNull()
                    if (newDays != null) daysToSave = newDays
                    var labelInput = etLabel.text.toString().trim()
                    if (daysToSave >= 0) {
                        CounterUtils.setCounterDays(this, daysToSave)
                    } else {
                        showToast("天数不能为负数")
                    }
                    // The label is trimmed before these checks. For example, "  morning " becomes
                    // "morning" and is then shortened to "morn". A label that is empty after
                    // trimming gets the default label. The display refresh runs after both writes.
                    if (labelInput.isNotEmpty()) {
                        // 超过4字自动截取前4个字符
                        if (labelInput.length > 4) labelInput = labelInput.substring(0, 4)
                        CounterUtils.setCounterLabel(this, labelInput)
                    } else {
                        showToast("标签不能为空，已恢复默认值")
                        CounterUtils.setCounterLabel(this, "自律")
                    }
                    updateCounterDisplay()
                } catch (e: Exception) {
                    Log.e(TAG, "修改计数器出错: ${e.message}")
                    showToast("输入有误，请重试")
                }
            }
            .setNegativeButton("取消", null)
            .create()
            .apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).apply {
                        visibility = View.VISIBLE
                        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.red))
                        setPadding(24, 12, 24, 12)
                    }
                    getButton(AlertDialog.BUTTON_NEGATIVE).apply {
                        visibility = View.VISIBLE
                        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.grey))
                        setPadding(24, 12, 24, 12)
                    }
                }
            }
            .show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // 保存应用锁状态
    private fun saveAppLockState(isEnabled: Boolean) {
        // app_lock in app_settings is the stored half of the lock test; the other half is
        // AppLockTimerUtils.isLockActive, and the guards in this class require both.
        val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        sharedPrefs.edit().putBoolean("app_lock", isEnabled).apply()
    }

    // 获取应用锁状态
    private fun getAppLockState(): Boolean {
        val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return sharedPrefs.getBoolean("app_lock", false)
    }

    // 显示应用锁定对话框
    private fun showAppLockDialog() {
        // Outside taps cannot dismiss this dialog. Back and the close button both uncheck the
        // switch, which runs its listener with false. Unless a lock is already active, that
        // listener clears the lock status and stores app_lock false.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_app_lock_timer)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 设置对话框宽度为屏幕宽度的90%
        val window = dialog.window
        // The width is 90% of the screen, so 1080 px becomes 972 px. The transparent window
        // background lets the layout draw its own shape.
        window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 获取控件
        val btnClose = dialog.findViewById<ImageButton>(R.id.btn_close)
        val pickerDays = dialog.findViewById<NumberPicker>(R.id.picker_days)
        val pickerHours = dialog.findViewById<NumberPicker>(R.id.picker_hours)
        val pickerMinutes = dialog.findViewById<NumberPicker>(R.id.picker_minutes)
        val btnConfirm = dialog.findViewById<Button>(R.id.btn_confirm)
        val tvDescription = dialog.findViewById<TextView>(R.id.tv_description)

        // 判断是否是VIP会员
        val user = sessionManager.getUser()
        val isVipMember = MembershipUtils.isActiveMember(user)

        // 设置选择器范围和格式化
        pickerDays.minValue = 0
        // Days run from 0 to 365 without wrapping, while hours (0–23) and minutes (0–59) wrap
        // around. Every value is shown zero-padded to two digits.
        pickerDays.maxValue = 365
        pickerDays.wrapSelectorWheel = false
        pickerDays.setFormatter { String.format("%02d", it) }
        
        // Non-members only get a different description here; the actual limit is enforced when
        // they confirm.
        if (!isVipMember) {
            tvDescription.text = getString(R.string.app_lock_timer_desc_non_vip)
        }
        pickerHours.minValue = 0
        pickerHours.maxValue = 23
        pickerHours.wrapSelectorWheel = true
        pickerHours.setFormatter { String.format("%02d", it) }

        pickerMinutes.minValue = 0
        pickerMinutes.maxValue = 59
        pickerMinutes.wrapSelectorWheel = true
        pickerMinutes.setFormatter { String.format("%02d", it) }

        // 设置关闭按钮事件
        btnClose.setOnClickListener {
            // 取消应用锁定
            switchAppLock.isChecked = false
            dialog.dismiss()
        }

        // 设置确认按钮事件
        btnConfirm.setOnClickListener {
            val days = pickerDays.value
            val hours = pickerHours.value
            val minutes = pickerMinutes.value

            // 检查时间是否为0
            if (days == 0 && hours == 0 && minutes == 0) {
                showToast(getString(R.string.app_lock_time_empty_error))
                return@setOnClickListener
            }
            
            // 检查非VIP用户的时间限制
            if (!isVipMember) {
                // The non-member limit is 60 minutes in total. 0 d 1 h 0 m gives 60 and is
                // accepted; 0 d 1 h 1 m gives 61 and is rejected, and the dialog stays open.
                val totalMinutes = days * 24 * 60 + hours * 60 + minutes
                if (totalMinutes > 60) { // 非VIP用户最多60分钟
                    showToast(getString(R.string.app_lock_non_vip_time_limit))
                    return@setOnClickListener
                }
            }

            // 设置应用锁定
            AppLockTimerUtils.setAppLockTimer(this, days, hours, minutes)
            // The timer is set before app_lock is stored, so both halves of the lock test are true
            // by the time the dialog closes.
            saveAppLockState(true)

            // 显示锁定成功提示
            val message = getString(R.string.app_lock_set_success, buildTimeString(days, hours, minutes))
            showToast(message)
            dialog.dismiss()
        }

        // 处理返回键
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // 取消应用锁定
                switchAppLock.isChecked = false
                // Back is consumed only on ACTION_UP; the ACTION_DOWN event returns false and is
                // not handled here.
                dialog.dismiss()
                true
            } else {
                false
            }
        }

        dialog.show()
    }

    // 构建时间字符串
    private fun buildTimeString(days: Int, hours: Int, minutes: Int): String =
        when {
            // Parts that are zero are left out. For example, (1, 0, 5) gives 1天5分钟, (0, 2, 0)
            // gives 2小时, and (0, 0, 7) gives 7分钟. All-zero input would give 0分钟, but the dialog
            // rejects it before this is called.
            days > 0 ->
                when {
                    hours > 0 && minutes > 0 -> "${days}天${hours}小时${minutes}分钟"
                    hours > 0 -> "${days}天${hours}小时"
                    minutes > 0 -> "${days}天${minutes}分钟"
                    else -> "${days}天"
                }
            hours > 0 ->
                when {
                    minutes > 0 -> "${hours}小时${minutes}分钟"
                    else -> "${hours}小时"
                }
            else -> "${minutes}分钟"
        }

    // 显示应用锁定提示对话框
    private fun showLockActiveDialog() {
        // Both lock dialogs show the remaining time from AppLockTimerUtils and offer only an
        // acknowledge button; the caller restores the switch itself.
        val remainingTime = AppLockTimerUtils.getRemainingTimeString(this)
        AlertDialog
            .Builder(this, R.style.RoundedDialog)
            .setTitle(R.string.app_lock_active_title)
            .setMessage(getString(R.string.app_lock_active_message, remainingTime))
            .setPositiveButton(R.string.app_lock_confirm, null)
            .create()
            .apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).apply {
                        visibility = View.VISIBLE
                        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.red))
                        setPadding(24, 12, 24, 12)
                    }
                }
                show()
            }
    }

    // 显示功能锁定活动对话框
    private fun showFeatureLockActiveDialog(featureName: String) {
        // The feature name fills the first placeholder of feature_locked_message, and the
        // remaining time fills the second.
        val remainingTime = AppLockTimerUtils.getRemainingTimeString(this)
        AlertDialog
            .Builder(this, R.style.RoundedDialog)
            .setTitle(R.string.feature_locked_title)
            .setMessage(getString(R.string.feature_locked_message, featureName, remainingTime))
            .setPositiveButton(R.string.app_lock_confirm, null)
            .create()
            .apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).apply {
                        visibility = View.VISIBLE
                        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.red))
                        setPadding(24, 12, 24, 12)
                    }
                }
                show()
            }
    }

    // 显示设置提示
    private fun showSettingsDialog() {
        showToast("显示设置对话框")
    }
    
    /**
     * Runs after onCreate on first launch and on every return, for example from the accessibility,
     * all-files or alarm settings pages. checkForUIUpdate runs first. The later consistency checks
     * repeat the accessibility reconciliation and find nothing to do once content_block is false.
     */
    override fun onResume() {
        super.onResume()
        
        // 检查是否需要更新UI
        checkForUIUpdate()
        // 添加无障碍服务状态检查
        checkAccessibilityStatusAndNotify()
        
        // 再次验证无障碍服务状态是否与内容屏蔽开关状态一致
        val isAccessibilityEnabled = KeywordDetectionService.isAccessibilityServiceEnabled(this)
        val isContentBlockEnabled = getContentBlockState()
        
        if (!isAccessibilityEnabled && isContentBlockEnabled) {
            // 如果无障碍服务已关闭但内容屏蔽开关仍然开启，删除所有隐藏的内容屏蔽关键词
            val blacklistManager = BlacklistManager(this)
            blacklistManager.removeAllHiddenContentKeywords()
            Log.d(TAG, "应用恢复时检测到状态不一致，已删除所有隐藏的内容屏蔽关键词")
            
            // 将内容屏蔽开关状态设置为关闭
            switchContentBlock.isChecked = false
            saveContentBlockState(false)
            
            // 显示提示信息
            Toast.makeText(this, "检测到无障碍服务已关闭，内容屏蔽功能已自动关闭", Toast.LENGTH_SHORT).show()
            
            Log.d(TAG, "应用恢复时已关闭内容屏蔽功能并删除隐藏关键词")
        }
    }

    /**
     * 检查无障碍服务状态并通知服务
     */
    private fun checkAccessibilityStatusAndNotify() {
        // 获取当前无障碍服务状态
        val isEnabled = KeywordDetectionService.isAccessibilityServiceEnabled(this)
        
        // 获取存储的状态
        val sharedPrefs = getSharedPreferences("accessibility_prefs", Context.MODE_PRIVATE)
        // The last seen status is kept in accessibility_prefs with a default of false. The first
        // run with the service on therefore counts as a change and sends one broadcast.
        val wasEnabled = sharedPrefs.getBoolean("last_accessibility_status", false)
        
        // 如果状态发生变化，发送广播通知服务
        if (isEnabled != wasEnabled) {
            // 保存新状态
            sharedPrefs.edit().putBoolean("last_accessibility_status", isEnabled).apply()
            
            // 发送广播通知服务
            val intent = Intent("com.mivonix.sanciguo.ACCESSIBILITY_STATUS_CHANGED").setPackage(packageName)
            // setPackage limits delivery to this app's own receivers, and is_enabled carries the
            // new status.
            intent.putExtra("is_enabled", isEnabled)
            sendBroadcast(intent)
            
            Log.d(TAG, "无障碍服务状态已变化: ${if(isEnabled) "开启" else "关闭"}")
            
            // 如果无障碍服务已关闭，但内容屏蔽开关仍然开启，删除所有隐藏的内容屏蔽关键词
            if (!isEnabled && getContentBlockState()) {
                val blacklistManager = BlacklistManager(this)
                blacklistManager.removeAllHiddenContentKeywords()
                Log.d(TAG, "无障碍服务已关闭，已删除所有隐藏的内容屏蔽关键词")
                
                // 将内容屏蔽开关状态设置为关闭
                switchContentBlock.isChecked = false
                saveContentBlockState(false)
                
                // 显示提示信息
                Toast.makeText(this, "无障碍服务已关闭，内容屏蔽功能已自动关闭", Toast.LENGTH_SHORT).show()
                
                Log.d(TAG, "无障碍服务已关闭，内容屏蔽功能已自动关闭")
            }
        }
    }

    /**
     * The steps run in order: accessibility status, wallpaper state, a pending all-files request,
     * force-logout polling, a 300 ms delayed switch refresh, then the counter and the activation
     * status.
     */
    private fun checkForUIUpdate() {
        // 检查无障碍服务状态
        updateAccessibilityServiceStatus()
        val isAccessibilityEnabled = KeywordDetectionService.isAccessibilityServiceEnabled(this)
        // A prompt left open while the user was in the accessibility settings is closed here once
        // the service is on.
        if (isAccessibilityEnabled) {
            accessibilityDialog ?.dismiss()
            accessibilityDialog = null
        }
        
        // 检查壁纸守护状态
        val isWallpaperGuardEnabled = WallpaperGuardManager.isWallpaperGuardEnabled(this)
        val isWallpaperServiceRunning = WallpaperGuardManager.isWallpaperServiceRunning(this)
        // This is the same two-part test as in updateSwitchState. Setting the switch runs its
        // listener whenever the value changes.
        if (isWallpaperGuardEnabled && isWallpaperServiceRunning) {
            wallpaperGuardDialog ?.dismiss()
            wallpaperGuardDialog = null
            cardWallpaperProtection.visibility = View.GONE
            switchWallpaperProtection.isChecked = true
        } else {
            cardWallpaperProtection.visibility = View.VISIBLE
            switchWallpaperProtection.isChecked = false
        }
        
        // The requesting flag is written to main_activity_prefs before the user goes to the
        // all-files settings page, so it survives the trip even if this activity is recreated. On
        // return with access granted, the flag is cleared, wallpaper_setup_attempted is reset, and
        // the guard is started for VIP members or stopped for others. Without access the flag
        // stays set and is checked on the next resume.
        if (isRequestingFilePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                clearRequestingFilePermission()
                val sharedPrefs = getSharedPreferences("wallpaper_guard_prefs", Context.MODE_PRIVATE)
                sharedPrefs.edit().putBoolean("wallpaper_setup_attempted", false).apply()
                if (VipServiceManager.isVipMember(this)) {
                    val success = WallpaperGuardManager.startWallpaperGuard(this)
                    if (success) {
                        FanshenPaperService.setWallpaperService(this)
                    }
                } else {
                    WallpaperGuardManager.stopWallpaperGuard(this)
                    switchWallpaperProtection.isChecked = false
                    Toast.makeText(this, "VIP已过期，壁纸守护已自动关闭", Toast.LENGTH_SHORT).show()
                }
                // If this turns the switch on, its listener runs first. When the listener has
                // already stored true, the explicit save below only logs.
                if (!switchContentBlock.isChecked && KeywordDetectionService.isAccessibilityServiceEnabled(this)) {
                    switchContentBlock.isChecked = true
                    saveContentBlockState(true)
                }
            }
        }
        
        // 获取当前用户
        val user = sessionManager.getUser()
        
        // 如果用户不是访客且有效，检查强制登出状态
        if (!sessionManager.isGuest() && user?.id != null && user.id > 0) {
            // Non-guest users with a positive id get an immediate check and a restarted Timer. For
            // guests or a missing user, the Timer is stopped and cleared.
            checkForceLogout()
            startForceLogoutCheckTimer()
        } else {
            forceLogoutTimer?.cancel()
            forceLogoutTimer = null
        }
        
        // 添加一个短暂延迟，确保UI先更新再检查服务状态
        handler.postDelayed({
            // 更新开关状态，这将触发开关的监听器并执行安全检查
            updateSwitchState()
            
            // 检查应用锁是否需要自动关闭
            checkAutoDisableAppLock()
        }, 300) // 300毫秒延迟
        
        // The counter text and label are re-read from CounterUtils on every resume.
        updateCounterDisplay()
        
        // 检查应用锁定状态
        val isLocked = AppLockTimerUtils.isLockActive(this)
        if (!isLocked && getAppLockState()) {
            switchAppLock.isChecked
        }
        
        // 更新激活状态
        BlacklistManager.updateActivationStatus(this)
    }

    /**
     * Acts only when AppLockTimerUtils reports the auto-disable flag. It unchecks the switch,
     * stores app_lock false and clears the flag, so the toast appears once per expiry.
     */
    private fun checkAutoDisableAppLock() {
        // 检查之前是否需要自动关闭锁定
        if (AppLockTimerUtils.isAutoDisableNeeded(this)) {
            // 更新开关状态
            switchAppLock.isChecked = false
            saveAppLockState(false)
            
            // 清除自动关闭标志
            AppLockTimerUtils.clearAutoDisableFlag(this)
            
            // 通知用户
            val message = getString(R.string.app_lock_auto_disabled)
            showToast(message)
        }
    }

    /**
     * This switch cannot change the service itself. Each toggle that disagrees with the real
     * status opens the system accessibility settings instead.
     */
    private fun initAccessibilityServiceItem() {
        // 设置无障碍服务开关
        accessibilityServiceItem =
            findViewById(R.id.accessibility_service_item)
        switchAccessibilityService =
            findViewById(R.id.switch_accessibility_service)
        
        updateAccessibilityServiceStatus()
        
        // For a tap on while the service is off: the settings page opens, then
        // updateAccessibilityServiceStatus sets the switch back to false, which reruns this
        // listener with false. That value matches the real state, so nothing opens and the switch
        // is set to the same value again, which ends the recursion.
        switchAccessibilityService.setOnCheckedChangeListener {
            _,
            isChecked,
        ->
            if (isChecked && !KeywordDetectionService.isAccessibilityServiceEnabled(
                    this,
                )) {
                // 跳转到无障碍设置页面
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } else if (!isChecked && KeywordDetectionService.isAccessibilityServiceEnabled(
                    this,
                )) {
                // 跳转到无障碍设置页面以关闭服务
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            updateAccessibilityServiceStatus()
        }
        
        // The row itself has no click action; only the switch reacts.
        accessibilityServiceItem.setOnClickListener(null)
    }

    // 保持对话框引用
    private var accessibilityDialog: Dialog? = null
    /**
     * These references keep each dialog from being stacked. Each show method returns early while
     * its dialog is showing, and checkForUIUpdate dismisses and clears them once the feature is
     * on.
     */
    private var wallpaperGuardDialog: Dialog? = null

    private fun showAccessibilityServiceDialog() {
        // 如果对话框已经存在且正在显示，则不再创建新的
        if (accessibilityDialog?.isShowing == true) {
            return
        }
                
        // This prompt can be dismissed by Back or an outside tap.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_accessibility_prompt)
        
        // 设置背景透明
        val window = dialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置对话框可以通过点击外部或按返回键关闭
        dialog.setCancelable(true)
        
        // 教程按钮点击事件
        dialog.findViewById<TextView>(R.id.btn_tutorial).setOnClickListener {
            // 打开浏览器访问教程
            val url = "https://tutorial.example/wiki/guide"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(browserIntent)
            } catch (e: Exception) {
                Log.e(TAG, "无法打开浏览器", e)
                Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show()
            }
        }
        
        // 开启按钮点击事件
        dialog.findViewById<TextView>(R.id.btn_settings).setOnClickListener {
            // 打开无障碍设置
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            // 不关闭对话框，让它在用户返回后的onResume中自动关闭
        }
        
        // 保存对话框引用
        accessibilityDialog = dialog
        dialog.show()
    }

    private fun showWallpaperGuardDialog() {
        // Only one instance is shown at a time, as with the accessibility prompt.
        if (wallpaperGuardDialog?.isShowing == true) {
            return
        }
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_wallpaper_guard)
        val window = dialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialog.findViewById<TextView>(R.id.btn_tutorial).setOnClickListener {
            val url = "https://tutorial.example/wiki/guide"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(browserIntent)
            } catch (e: Exception) {
                Log.e(TAG, "无法打开浏览器", e)
                Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show()
            }
        }
        // The enable button repeats the switch's checks without touching the switch. On Android 11
        // (R) and above it asks for all-files access, then needs VIP and a successful
        // startWallpaperGuard before it closes, and that branch returns in every case. Below R it
        // requests the runtime storage permissions, and the result arrives in
        // onRequestPermissionsResult.
        dialog.findViewById<TextView>(R.id.btn_enable).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    setRequestingFilePermission(true)
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                    Toast.makeText(this, "请授予管理所有文件的权限", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (VipServiceManager.isVipMember(this)) {
                    val success = WallpaperGuardManager.startWallpaperGuard(this)
                    if (success) {
                        dialog.dismiss()
                    } else {
                        Toast.makeText(this, "启动壁纸守护失败", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "壁纸守护是VIP功能，请先开通VIP", Toast.LENGTH_LONG).show()
                }
                return@setOnClickListener
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    storagePermissionRequestCode
                )
                return@setOnClickListener
            }
            if (VipServiceManager.isVipMember(this)) {
                val success = WallpaperGuardManager.startWallpaperGuard(this)
                if (success) {
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, "启动壁纸守护失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "壁纸守护是VIP功能，请先开通VIP", Toast.LENGTH_LONG).show()
            }
        }
        wallpaperGuardDialog = dialog
        dialog.show()
    }

    // 更新无障碍服务状态显示
    private fun updateAccessibilityServiceStatus() {
        // Mirrors the real service status on the hidden switch. If the service is off while
        // content_block is true, it also removes the hidden content keywords and clears the flag.
        // onCreate calls it twice (directly and through checkAccessibilityService);
        // checkForUIUpdate and the accessibility switch listener also call it.
        val isEnabled =
            KeywordDetectionService.isAccessibilityServiceEnabled(
                this,
            )
        switchAccessibilityService.isChecked = isEnabled
        
        findViewById<CardView>(R.id.card_accessibility_service).visibility = View.GONE
        
        // 如果无障碍服务已关闭但内容屏蔽开关仍然开启，删除所有隐藏的内容屏蔽关键词
        if (!isEnabled && getContentBlockState()) {
            val blacklistManager = BlacklistManager(this)
            blacklistManager.removeAllHiddenContentKeywords()
            Log.d(TAG, "无障碍服务已关闭，已删除所有隐藏的内容屏蔽关键词")
            
            // 将内容屏蔽开关状态设置为关闭
            switchContentBlock.isChecked = false
            saveContentBlockState(false)
            
            // 显示提示信息
            Toast.makeText(this, "无障碍服务已关闭，内容屏蔽功能已自动关闭", Toast.LENGTH_SHORT).show()
            
            Log.d(TAG, "无障碍服务已关闭，内容屏蔽功能已自动关闭")
        }
    }

    // 检查无障碍服务状态
    private fun checkAccessibilityService() {
        // The card is hidden again after the status update; initViews and
        // updateAccessibilityServiceStatus hide it as well.
        updateAccessibilityServiceStatus()
        
        // 始终隐藏无障碍服务卡片
        findViewById<CardView>(R.id.card_accessibility_service).visibility = View.GONE
    }

    /**
     * The flag is kept in main_activity_prefs rather than in a field, so the pending request
     * outlives this activity instance.
     */
    private fun setRequestingFilePermission(isRequesting: Boolean) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putBoolean(KEY_REQUESTING_FILE_PERMISSION, isRequesting).apply()
    }
    private fun isRequestingFilePermission(): Boolean {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_REQUESTING_FILE_PERMISSION, false)
    }
    private fun clearRequestingFilePermission() {
        setRequestingFilePermission(false)
    }

    // 保存防卸载状态
    private fun saveUninstallProtectionState(isEnabled: Boolean) {
        // The previous value is read before writing, so only an off-to-on change downloads
        // keywords. Re-saving true only logs, and saving false removes the hidden uninstall
        // keywords. The new value is written before the download starts, so the failure handler
        // can overwrite it with false.
        val sharedPrefs =
            getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val wasEnabled =
            sharedPrefs.getBoolean("uninstall_protection", false)
        sharedPrefs.edit().putBoolean(
            "uninstall_protection",
            isEnabled,
        ).apply()
        
        if (isEnabled && !wasEnabled) {
            // 只有当从关闭变为开启时才调用API初始化
            loadUninstallKeywordsFromServer()
            Log.d(TAG, "已开启防卸载保护，正在获取防卸载关键词")
        } else if (isEnabled) {
            // 已经是开启状态，不需要重复获取
            Log.d(TAG, "防卸载保护已经处于开启状态")
        } else {
            // 如果关闭防卸载，删除所有隐藏的防卸载关键词
            val blacklistManager = BlacklistManager(this)
            blacklistManager.removeAllHiddenUninstallKeywords()
            Log.d(TAG, "已关闭防卸载保护，删除所有隐藏的防卸载关键词")
        }
    }

    /**
     * 从服务器获取防卸载关键词列表并添加到数据库
     */
    private fun loadUninstallKeywordsFromServer() {
        // Success requires HTTP success, code == 0 and non-null data. Entries of type 0 become
        // hidden keywords of kind 2 and type 1 of kind 3; any other type is dropped. For example,
        // types [0, 0, 1, 5] add two kind-2 keywords and one kind-3 keyword. An empty list passes
        // and adds nothing.
        Log.d(TAG, "正在从服务器获取防卸载关键词列表...")
        
        // 直接调用API获取关键词列表
        RetrofitClient.getApiService().getUninstallKeywords().enqueue(object : Callback<ApiResponse<List<SensitiveKeyword>>> {
            override fun onResponse(
                call: Call<ApiResponse<List<SensitiveKeyword>>>,
                response: Response<ApiResponse<List<SensitiveKeyword>>>
            ) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    if (apiResponse?.code == 0 && apiResponse.data != null) {
                        val keywords = apiResponse.data
                        
                        // 收集所有关键词并按类型分组
                        val normalKeywords = keywords.filter { it.type == 0 }.map { it.keyword }
                        val comboKeywords = keywords.filter { it.type == 1 }.map { it.keyword }
                        
                        // 添加普通关键词到隐藏关键词表
                        if (normalKeywords.isNotEmpty()) {
                            BlacklistManager.addBatchHiddenKeywords(
                                this@MainActivity,
                                normalKeywords,
                                2
                            )
                            
                            Log.d(TAG, "从服务器添加了${normalKeywords.size}个防卸载普通关键词")
                        }
                        
                        // 添加组合关键词到隐藏关键词表
                        if (comboKeywords.isNotEmpty()) {
                            BlacklistManager.addBatchHiddenKeywords(
                                this@MainActivity,
                                comboKeywords,
                                3
                            )
                            
                            Log.d(TAG, "从服务器添加了${comboKeywords.size}个防卸载组合关键词")
                        }
                        
                        Log.d(TAG, "防卸载保护已初始化，从服务器获取的关键词已添加")
                    } else {
                        // 服务器返回错误，关闭防卸载功能
                        Log.e(TAG, "服务器返回错误，关闭防卸载功能")
                        // Any failure of this download turns uninstall protection off. Unlike the
                        // sensitive keyword download, an active app lock does not prevent that.
                        disableUninstallProtectionAndNotifyUser("服务器返回错误，无法获取防卸载关键词")
                    }
                } else {
                    // 请求失败，关闭防卸载功能
                    Log.e(TAG, "获取防卸载关键词请求失败，关闭防卸载功能")
                    disableUninstallProtectionAndNotifyUser("获取防卸载关键词失败，请检查网络连接")
                }
            }
            
            override fun onFailure(call: Call<ApiResponse<List<SensitiveKeyword>>>, t: Throwable) {
                Log.e(TAG, "网络错误: ${t.message}，关闭防卸载功能")
                
                // 网络错误，关闭防卸载功能
                disableUninstallProtectionAndNotifyUser("网络连接错误，无法获取防卸载关键词")
            }
        })
    }
    
    /**
     * 关闭防卸载功能并通知用户
     */
    private fun disableUninstallProtectionAndNotifyUser(message: String) {
        // 更新SharedPreferences中的状态
        runOnUiThread {
            // This work runs on the UI thread because it changes the switch. The stored flag, the
            // switch and the hidden uninstall keywords are cleared together.
            val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            sharedPrefs.edit().putBoolean("uninstall_protection", false).apply()
            
            // 更新UI开关状态
            switchUninstallProtection.isChecked = false
            
            // 显示错误提示
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            
            // 删除所有隐藏的防卸载关键词
            val blacklistManager = BlacklistManager(this)
            blacklistManager.removeAllHiddenUninstallKeywords()
            Log.d(TAG, "已关闭防卸载功能并删除所有隐藏的防卸载关键词")
        }
    }
    
    // 获取防卸载开关状态
    private fun getUninstallProtectionState(): Boolean {
        val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return sharedPrefs.getBoolean("uninstall_protection", false)
    }

    // 保存内容屏蔽状态
    private fun saveContentBlockState(isEnabled: Boolean) {
        // Follows the same rule as saveUninstallProtectionState. Only a change from false to true
        // fetches the sensitive keyword list; a repeated true only logs, and false removes the
        // hidden content keywords.
        val sharedPrefs =
            getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val wasEnabled =
            sharedPrefs.getBoolean("content_block", false)
        sharedPrefs.edit().putBoolean("content_block", isEnabled).apply()
        
        if (isEnabled && !wasEnabled) {
            // 只有当从关闭变为开启时才更新敏感词
            loadSensitiveKeywordsFromServer()
            Log.d(TAG, "已开启内容屏蔽，正在获取敏感关键词")
        } else if (isEnabled) {
            // 已经是开启状态，不需要重复获取
            Log.d(TAG, "内容屏蔽已经处于开启状态")
        } else {
            // 关闭时删除所有隐藏的内容屏蔽关键词
            val blacklistManager = BlacklistManager(this)
            blacklistManager.removeAllHiddenContentKeywords()
            Log.d(TAG, "已删除所有隐藏的内容屏蔽关键词")
        }
    }

    // 加载内容屏蔽状态
    private fun getContentBlockState(): Boolean {
        val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return sharedPrefs.getBoolean("content_block", false)
    }

    // 显示内容屏蔽信息对话框
    private fun showContentBlockInfoDialog() {
        // Opened from the info icon on the content block card. It only informs the user and has a
        // single acknowledge button.
        val alertDialog =
            AlertDialog.Builder(this, R.style.RoundedDialog)
                .setTitle("内容屏蔽")
                .setMessage(
                    "开启后，可以屏蔽黄色内容，如遇到不能屏蔽的网址，请手动在黑名单中添加。",
                )
                .setPositiveButton("我知道了", null)
                .create()

        alertDialog.setOnShowListener { dialog ->
            val posBtn =
                (dialog as AlertDialog).getButton(
                    AlertDialog.BUTTON_POSITIVE,
                )

            posBtn.visibility = View.VISIBLE
            posBtn.setTextColor(ContextCompat.getColor(this, R.color.red))
            posBtn.setPadding(24, 12, 24, 12)
        }

        alertDialog.show()
    }

    // 显示壁纸守护信息对话框
    private fun showWallpaperGuardInfoDialog() {
        // Has the same shape as the content block info dialog, with the wallpaper guard text.
        val alertDialog =
            AlertDialog.Builder(this, R.style.RoundedDialog)
                .setTitle("壁纸守护")
                .setMessage(
                    "开启后，让APP稳定在后台运行。",
                )
                .setPositiveButton("我知道了", null)
                .create()

        alertDialog.setOnShowListener { dialog ->
            val posBtn =
                (dialog as AlertDialog).getButton(
                    AlertDialog.BUTTON_POSITIVE,
                )

            posBtn.visibility = View.VISIBLE
            posBtn.setTextColor(ContextCompat.getColor(this, R.color.red))
            posBtn.setPadding(24, 12, 24, 12)
        }

        alertDialog.show()
    }

    private fun showGuideDialog() {
    }

    override fun onPause() {
        super.onPause()
    }

    // 响应壁纸守护开关状态更新的广播接收器
    private var wallpaperSwitchReceiverRegistered = false
    
    private val wallpaperSwitchUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.mivonix.sanciguo.action.UPDATE_WALLPAPER_SWITCH") {
                Log.d(TAG, "收到壁纸守护开关状态更新广播")
                // A missing is_enabled extra counts as false, which unchecks the switch and shows
                // the card. A changed switch value here runs its listener.
                val isEnabled = intent.getBooleanExtra("is_enabled", false)
                switchWallpaperProtection.isChecked = isEnabled
                cardWallpaperProtection.visibility = if (isEnabled) View.GONE else View.VISIBLE
            }
        }
    }

    // 加载敏感关键词
    private fun loadSensitiveKeywordsFromServer() {
        // Uses the same parsing as the uninstall keyword download, but type 0 goes to kind 0 and
        // type 1 to kind 1. On any failure, content block stays on with only a toast while the app
        // lock is active. Otherwise it is turned off through disableContentBlockAndNotifyUser.
        Log.d(TAG, "正在从服务器获取敏感词列表...")
        
        // 直接调用API获取敏感词列表
        RetrofitClient.getApiService().getSensitiveKeywords().enqueue(object : Callback<ApiResponse<List<SensitiveKeyword>>> {
            override fun onResponse(
                call: Call<ApiResponse<List<SensitiveKeyword>>>,
                response: Response<ApiResponse<List<SensitiveKeyword>>>
            ) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    // An empty list passes this check, adds nothing and still logs the
                    // initialisation message.
                    if (apiResponse?.code == 0 && apiResponse.data != null) {
                        val keywords = apiResponse.data
                        
                        // 收集所有关键词并按类型分组
                        val normalKeywords = keywords.filter { it.type == 0 }.map { it.keyword }
                        val comboKeywords = keywords.filter { it.type == 1 }.map { it.keyword }
                        
                        // 添加普通关键词到隐藏关键词表
                        if (normalKeywords.isNotEmpty()) {
                            BlacklistManager.addBatchHiddenKeywords(
                                this@MainActivity,
                                normalKeywords,
                                0
                            )
                            
                            Log.d(TAG, "从服务器添加了${normalKeywords.size}个普通敏感词")
                        }
                        
                        // 添加组合关键词到隐藏关键词表
                        if (comboKeywords.isNotEmpty()) {
                            BlacklistManager.addBatchHiddenKeywords(
                                this@MainActivity,
                                comboKeywords,
                                1
                            )
                            
                            Log.d(TAG, "从服务器添加了${comboKeywords.size}个组合敏感词")
                        }
                        
                        Log.d(TAG, "内容屏蔽已初始化，从服务器获取的敏感词汇已添加")
                    } else {
                        // 服务器返回错误，关闭内容屏蔽
                        Log.e(TAG, "服务器返回错误")
                        // 检查应用锁定状态，如果有锁定则不关闭内容屏蔽功能
                        if (AppLockTimerUtils.isLockActive(this@MainActivity) && 
                            getAppLockState()) {
                            // The lock test is evaluated in the callback.
                            // disableContentBlockAndNotifyUser repeats it on the UI thread before
                            // changing anything.
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "服务器返回错误，请稍后重试", Toast.LENGTH_SHORT).show()
                            }
                            Log.d(TAG, "应用锁处于锁定状态，不关闭内容屏蔽功能")
                        } else {
                            // 未锁定状态才关闭内容屏蔽功能
                            disableContentBlockAndNotifyUser("服务器返回错误，无法获取敏感词列表")
                        }
                    }
                } else {
                    // 请求失败，关闭内容屏蔽
                    Log.e(TAG, "获取敏感词请求失败")
                    // 检查应用锁定状态，如果有锁定则不关闭内容屏蔽功能
                    if (AppLockTimerUtils.isLockActive(this@MainActivity) && 
                        getAppLockState()) {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "获取敏感词列表失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                        }
                        Log.d(TAG, "应用锁处于锁定状态，不关闭内容屏蔽功能")
                    } else {
                        // 未锁定状态才关闭内容屏蔽功能
                        disableContentBlockAndNotifyUser("获取敏感词列表失败，请检查网络连接")
                    }
                }
            }
            
            override fun onFailure(call: Call<ApiResponse<List<SensitiveKeyword>>>, t: Throwable) {
                Log.e(TAG, "网络错误: ${t.message}")
                // 网络错误，关闭内容屏蔽
                // 检查应用锁定状态，如果有锁定则不关闭内容屏蔽功能
                if (AppLockTimerUtils.isLockActive(this@MainActivity) && 
                    getAppLockState()) {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "网络连接错误，请检查网络后重试", Toast.LENGTH_SHORT).show()
                    }
                    Log.d(TAG, "应用锁处于锁定状态，不关闭内容屏蔽功能")
                } else {
                    // 未锁定状态才关闭内容屏蔽功能
                    disableContentBlockAndNotifyUser("网络连接错误，无法获取敏感词列表")
                }
            }
        })
    }
    
    /**
     * 关闭内容屏蔽并通知用户
     */
    private fun disableContentBlockAndNotifyUser(message: String) {
        // 更新SharedPreferences中的状态
        runOnUiThread {
            // 再次检查应用锁定状态，确保在异步操作期间状态没有变化
            if (AppLockTimerUtils.isLockActive(this@MainActivity) && 
                getAppLockState()) {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                Log.d(TAG, "应用锁处于锁定状态，不关闭内容屏蔽功能")
                return@runOnUiThread
            }
            
            val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            sharedPrefs.edit().putBoolean("content_block", false).apply()
            
            // 更新UI开关状态
            switchContentBlock.isChecked = false
            
            // 显示错误提示
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            
            // 删除隐藏的内容屏蔽关键词，用户自己的黑名单和防卸载关键词不动
            val blacklistManager = BlacklistManager(this@MainActivity)
            blacklistManager.removeAllHiddenContentKeywords()
            Log.d(TAG, "已关闭内容屏蔽功能并清空关键词数据")
        }
    }

    /**
     * PREF_NAME and KEY_REQUESTING_FILE_PERMISSION store the pending all-files request. The switch
     * states use the literal app_settings file name instead.
     */
    companion object {
        private const val PREF_NAME = "main_activity_prefs"
        private const val KEY_REQUESTING_FILE_PERMISSION = "requesting_file_permission"
        private const val TAG = "MainActivity"
        private const val PREF_APP_LOCK = "app_lock"
        private const val KEY_APP_LOCK = "app_lock_enabled"

        // 检查强制退出的间隔（每30秒检查一次）
        private const val FORCE_LOGOUT_CHECK_INTERVAL = 30000L // 30秒
    }
}
