/*
 * Shows and edits the user's blocked keyword lists, switching between a single-keyword list (type
 * 0) and a multi-word combo list (type 1), both stored through BlacklistManager. onCreate wires
 * the views, the bottom navigation and the segment control. Every list change then goes through
 * initAdapter or refreshBlacklist, followed by updateEmptyViewVisibility and updateStatusBanner,
 * so the empty view and the VIP banner follow the data. Adding is gated by BlacklistManager's item
 * limit and by the checks in isValidKeyword, and deleting is gated by the app lock. The wallpaper
 * guard flow requests storage access and records a pending request in shared preferences; onResume
 * or onRequestPermissionsResult then finishes the start, for VIP members only.
 */
package com.mivonix.sanciguo

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivonix.sanciguo.adapter.BlacklistAdapter
import com.mivonix.sanciguo.model.BlacklistItem
import com.mivonix.sanciguo.service.FanshenPaperService
import com.mivonix.sanciguo.service.KeywordDetectionService
import com.mivonix.sanciguo.utils.AppLockTimerUtils
import com.mivonix.sanciguo.utils.BlacklistManager
import com.mivonix.sanciguo.utils.SessionManager
import com.mivonix.sanciguo.utils.VipServiceManager
import com.mivonix.sanciguo.utils.WallpaperGuardManager
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * blacklistType decides which BlacklistManager list every load, add and delete uses. Each prompt
 * dialog has its own reference, so that prompt is shown at most once at a time.
 */
class BlacklistActivity : AppCompatActivity() {

    // 0 = website/keyword list, 1 = multi-word combo list
    private var blacklistType: Int = 0

    /**
     * Assigned in initViews, which onCreate calls before any listener can fire. Reading one of
     * these lateinit fields earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var addButton: FloatingActionButton
    /**
     * Only updateStatusBanner writes to the banner and its message view after they are looked up.
     */
    private lateinit var statusBanner: LinearLayout
    private lateinit var tvStatusMessage: TextView
    /**
     * Created in onCreate before initBottomNavigation, whose settings tab reads it on click.
     */
    private lateinit var sessionManager: SessionManager
    /**
     * Holds the last guard dialog built. It is set to null only when the guard is found active; a
     * dismissed dialog keeps its reference, so callers test isShowing as well as null.
     */
    private var wallpaperGuardDialog: Dialog? = null

    /**
     * Assigned in initSegmentControl. The red card marks the active list type, and the white card
     * marks the other one.
     */
    private lateinit var cardLeft: CardView
    private lateinit var cardRight: CardView
    private lateinit var tvLeft: TextView
    private lateinit var tvRight: TextView

    /**
     * Rebuilt by initAdapter whenever blacklistType changes, so code that runs later must read
     * this field again instead of keeping an earlier instance.
     */
    private lateinit var blacklistAdapter: BlacklistAdapter

    // Accessibility service prompt
    private var accessibilityDialog: Dialog? = null

    /**
     * STORAGE_PERMISSION_REQUEST_CODE is the code that onRequestPermissionsResult matches when the
     * runtime storage request returns.
     */
    private companion object {
        private const val TAG = "BlacklistActivity"
        private const val REQUEST_ACCESSIBILITY_SETTINGS = 1001
        private const val STORAGE_PERMISSION_REQUEST_CODE = 1002

        /**
         * This preference file and key hold the pending all-files-access flag on disk, so the flag
         * survives even if the activity is recreated while the user is in system settings.
         */
        private const val PREF_NAME = "blacklist_activity_prefs"
        private const val KEY_REQUESTING_FILE_PERMISSION = "requesting_file_permission"
    }

    /**
     * Bound to the main looper, so any task posted through it runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Must be registered during creation; registerForActivityResult throws IllegalStateException
     * once the activity has reached STARTED.
     */
    private lateinit var accessibilitySettingsLauncher: ActivityResultLauncher<Intent>

    /**
     * enableEdgeToEdge and the status bar color are applied before super.onCreate and
     * setContentView, so the window is configured before the content is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        // Status bar uses the background color
        window.statusBarColor = ContextCompat.getColor(this, R.color.background)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blacklist)

        // Called from onCreate, where registration with the Activity Result API is still allowed.
        registerActivityResultLaunchers()

        // A missing extra defaults to 0, the single-keyword list. Every branch below tests == 0
        // and treats any other value as the combo list.
        blacklistType = intent.getIntExtra("blacklistType", 0)

        sessionManager = SessionManager(this)

        // Because edge-to-edge is on, the root view takes the system bar sizes as padding so
        // content is not drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.blacklist_main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        // Order matters here. initViews builds the adapter from blacklistType, so the extra must
        // already be read, and initSegmentControl then colors the segment for that same type.
        initViews()
        initBottomNavigation()
        initSegmentControl()

        // The limit is checked before the dialog opens. When it is reached, the user gets a toast
        // and the premium screen instead of the add dialog.
        addButton.setOnClickListener {
            // Non-VIP users are limited in how many keywords they can add
            val canAdd = BlacklistManager.canAddMoreBlacklistItems(this)
            if (!canAdd) {
                showToast("\u5173\u952e\u8bcd\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650\uff0c\u5347\u7ea7VIP\u65e0\u9650\u5236\u6dfb\u52a0")
                
                startActivity(Intent(this, PremiumActivity::class.java))

                return@setOnClickListener
            }
            
            showAddBlacklistDialog()
        }

        // The same update runs again on every onResume, so the activation status is refreshed both
        // at creation and on each return to this screen.
        BlacklistManager.updateActivationStatus(this)
    }

    /**
     * Finishes any pending all-files-access request first, then refreshes activation, the banner
     * and the item states, then closes the guard dialog if the guard is now running.
     */
    override fun onResume() {
        super.onResume()

        // Returning from the all-files access settings screen
        if (isRequestingFilePermission()) {
            // The flag is cleared before the grant is checked, so a later resume does not repeat
            // this branch whether access was granted or denied.
            clearRequestingFilePermission()

            // The flag is only ever set inside an Android 11+ branch. This check guards
            // isExternalStorageManager, which exists from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // Resets wallpaper_setup_attempted in wallpaper_guard_prefs before the guard
                    // starts; the dialog's enable path resets the same key before calling
                    // setWallpaperService.
                    val prefs = getSharedPreferences("wallpaper_guard_prefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putBoolean("wallpaper_setup_attempted", false)
                        .apply()

                    // Only VIP members may start the wallpaper guard
                    if (VipServiceManager.isVipMember(this)) {
                        if (WallpaperGuardManager.startWallpaperGuard(this)) {
                            checkAndUpdateWallpaperGuardDialog()
                        } else {
                            showToast("\u542f\u52a8\u58c1\u7eb8\u5b88\u62a4\u5931\u8d25")
                        }
                    } else {
                        showToast("\u58c1\u7eb8\u5b88\u62a4\u662fVIP\u529f\u80fd\uff0c\u8bf7\u5148\u5f00\u901aVIP")
                    }

                    // Runs whether or not the VIP check passed: when access is granted and the
                    // wallpaper service is not running, setWallpaperService is invoked.
                    if (!WallpaperGuardManager.isWallpaperServiceRunning(this)) {
                        FanshenPaperService.setWallpaperService(this)
                    }
                }
            }
        }

        // Repeated on every resume so the list states and the banner reflect any VIP or keyword
        // changes made on other screens.
        BlacklistManager.updateActivationStatus(this)

        updateStatusBanner()

        // The isInitialized check avoids UninitializedPropertyAccessException if this runs before
        // initViews has built the adapter.
        if (::blacklistAdapter.isInitialized) {
            blacklistAdapter.updateItemsStatus()
        }

        // Once the guard is both enabled and running, any open guard dialog is closed and its
        // reference dropped.
        if (checkWallpaperGuardEnabled()) {
            wallpaperGuardDialog?.dismiss()
            wallpaperGuardDialog = null
        }
    }

    private fun registerActivityResultLaunchers() {
        // The result callback runs when the user returns from the accessibility settings screen,
        // which the prompt opens through this launcher.
        accessibilitySettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            handler.postDelayed({
            }, 500)
        }
    }

    /**
     * Shows the accessibility prompt while the service is off, otherwise closes it.
     */
    private fun checkAccessibilityService() {

        // The service state is read fresh on each call. Showing the prompt goes through
        // showAccessibilityPromptDialog, whose own isShowing check prevents a second stacked
        // dialog.
        val isEnabled = KeywordDetectionService.isAccessibilityServiceEnabled(this)
        if (isEnabled) {
            accessibilityDialog?.dismiss()
            accessibilityDialog = null
        } else {
            showAccessibilityPromptDialog()
        }
    }

    /**
     * Whether the wallpaper guard is enabled and its wallpaper service is running.
     */
    private fun checkWallpaperGuardEnabled(): Boolean {
        // Both conditions must hold: a guard flagged enabled whose wallpaper service is not
        // running counts as not enabled.
        return WallpaperGuardManager.isWallpaperGuardEnabled(this) &&
                WallpaperGuardManager.isWallpaperServiceRunning(this)
    }

    /**
     * Closes the wallpaper guard dialog and opens the add dialog once the guard is active,
     * otherwise shows the wallpaper guard dialog.
     */
    private fun checkAndUpdateWallpaperGuardDialog() {
        // Called after startWallpaperGuard succeeds, so success is judged by the guard and service
        // state, not by the start call's return value alone.
        val wallpaperGuardEnabled = checkWallpaperGuardEnabled()
        if (wallpaperGuardEnabled) {
            wallpaperGuardDialog?.dismiss()
            wallpaperGuardDialog = null
            // Opens the add dialog directly once the guard is active, without a separate tap on
            // the add button.
            showAddBlacklistDialog()
        } else {
            // A stale reference to a dismissed dialog has isShowing false, so a new guard dialog
            // is built in that case.
            if (wallpaperGuardDialog == null || !wallpaperGuardDialog!!.isShowing) {
                showWallpaperGuardDialog()
            }
        }
    }

    /**
     * Shows the wallpaper guard dialog.
     */
    private fun showWallpaperGuardDialog() {
        // Returns early so repeated triggers, such as a denial followed by this call, do not stack
        // a second dialog.
        if (wallpaperGuardDialog != null && wallpaperGuardDialog!!.isShowing) {
            return
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_wallpaper_guard)

        // A transparent window background leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Unlike the accessibility prompt, this dialog can be closed with back or an outside tap.
        // The field then still points to the dismissed dialog.
        dialog.setCancelable(true)

        // Tutorial
        val tutorialBtn = dialog.findViewById<TextView>(R.id.btn_tutorial)
        tutorialBtn.setOnClickListener {
            val url = "https://tutorial.example/wiki/guide"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                // startActivity throws ActivityNotFoundException when no app can open the URL. The
                // catch logs the error and shows a toast instead of crashing.
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "\u65e0\u6cd5\u6253\u5f00\u6d4f\u89c8\u5668", e)
                showToast("\u65e0\u6cd5\u6253\u5f00\u6d4f\u89c8\u5668")
            }
        }

        // Enable wallpaper guard
        val enableBtn = dialog.findViewById<TextView>(R.id.btn_enable)
        enableBtn.setOnClickListener {
            // Both branches follow the same steps: check storage access, request it and return if
            // missing, then start the guard for VIP members only. They differ only in how access
            // is checked and requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ needs all-files access
                val hasStoragePermission = Environment.isExternalStorageManager()

                if (!hasStoragePermission) {
                    // Remembered so onResume can continue after the settings screen
                    setRequestingFilePermission(true)

                    val intent = Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                    ).apply {
                        // The package URI opens this app's own entry on the all-files-access
                        // screen.
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)

                    showToast("\u8bf7\u6388\u4e88\u7ba1\u7406\u6240\u6709\u6587\u4ef6\u7684\u6743\u9650")
                    // The guard is not started here. onResume continues the flow once the user
                    // comes back with access granted.
                    return@setOnClickListener
                }

                // Only VIP members may start the wallpaper guard
                if (VipServiceManager.isVipMember(this)) {
                    // The dialog is dismissed only when the start succeeds; on failure it stays
                    // open so the user can tap enable again.
                    if (WallpaperGuardManager.startWallpaperGuard(this)) {
                        if (!WallpaperGuardManager.isWallpaperServiceRunning(this)) {
                            val prefs = getSharedPreferences("wallpaper_guard_prefs", MODE_PRIVATE)
                            prefs.edit().putBoolean("wallpaper_setup_attempted", false).apply()

                            FanshenPaperService.setWallpaperService(this)
                        }

                        dialog.dismiss()
                    } else {
                        Toast.makeText(
                            this,
                            "\u542f\u52a8\u58c1\u7eb8\u5b88\u62a4\u5931\u8d25",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        "\u58c1\u7eb8\u5b88\u62a4\u662fVIP\u529f\u80fd\uff0c\u8bf7\u5148\u5f00\u901aVIP",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // Below Android 11 the runtime storage permissions are used
                val hasPermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasPermission) {
                    // The answer arrives asynchronously in onRequestPermissionsResult under
                    // STORAGE_PERMISSION_REQUEST_CODE.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), STORAGE_PERMISSION_REQUEST_CODE
                    )
                    return@setOnClickListener
                }

                // Only VIP members may start the wallpaper guard
                if (VipServiceManager.isVipMember(this)) {
                    if (WallpaperGuardManager.startWallpaperGuard(this)) {
                        if (!WallpaperGuardManager.isWallpaperServiceRunning(this)) {
                            val prefs = getSharedPreferences("wallpaper_guard_prefs", MODE_PRIVATE)
                            prefs.edit().putBoolean("wallpaper_setup_attempted", false).apply()

                            FanshenPaperService.setWallpaperService(this)
                        }

                        dialog.dismiss()
                    } else {
                        Toast.makeText(
                            this,
                            "\u542f\u52a8\u58c1\u7eb8\u5b88\u62a4\u5931\u8d25",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        "\u58c1\u7eb8\u5b88\u62a4\u662fVIP\u529f\u80fd\uff0c\u8bf7\u5148\u5f00\u901aVIP",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        dialog.show()
        wallpaperGuardDialog = dialog
    }

    /**
     * Shows the dialog that guides the user to enable the accessibility service.
     */
    private fun showAccessibilityPromptDialog() {
        if (accessibilityDialog != null && accessibilityDialog!!.isShowing) {
            return
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_accessibility_prompt)

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The dialog cannot be cancelled
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Tutorial
        val tutorialBtn = dialog.findViewById<TextView>(R.id.btn_tutorial)
        tutorialBtn.setOnClickListener {
            val url = "https://tutorial.example/wiki/guide"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "\u65e0\u6cd5\u6253\u5f00\u6d4f\u89c8\u5668", e)
                showToast("\u65e0\u6cd5\u6253\u5f00\u6d4f\u89c8\u5668")
            }
        }

        // Open accessibility settings
        val settingsBtn = dialog.findViewById<TextView>(R.id.btn_settings)
        settingsBtn.setOnClickListener {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            accessibilitySettingsLauncher.launch(intent)
        }

        dialog.show()
        accessibilityDialog = dialog
    }

    /**
     * Only grantResults[0], the read permission requested first, decides the outcome. For example,
     * read granted with write denied still counts as granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            STORAGE_PERMISSION_REQUEST_CODE -> {
                // An empty results array, which happens when the request is interrupted, falls to
                // the denied branch.
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(TAG, "\u5b58\u50a8\u6743\u9650\u5df2\u6388\u4e88")

                    // Only VIP members may start the wallpaper guard
                    if (VipServiceManager.isVipMember(this)) {
                        if (WallpaperGuardManager.startWallpaperGuard(this)) {
                            // Unlike the enable button, this path does not call
                            // setWallpaperService. It relies on checkAndUpdateWallpaperGuardDialog
                            // to either open the add dialog or show the guard dialog again.
                            checkAndUpdateWallpaperGuardDialog()
                        } else {
                            showToast("\u542f\u52a8\u58c1\u7eb8\u5b88\u62a4\u5931\u8d25")
                        }
                    } else {
                        showToast("\u58c1\u7eb8\u5b88\u62a4\u662fVIP\u529f\u80fd\uff0c\u8bf7\u5148\u5f00\u901aVIP")
                    }
                } else {
                    Log.w(TAG, "\u5b58\u50a8\u6743\u9650\u88ab\u62d2\u7edd")
                    showToast("\u9700\u8981\u6587\u4ef6\u6743\u9650\u624d\u80fd\u8bbe\u7f6e\u58c1\u7eb8\u5b88\u62a4")
                    // Show the dialog again
                    showWallpaperGuardDialog()
                }
            }
        }
    }

    /**
     * This pair of helpers stores the pending-request flag that the enable button sets and
     * onResume reads.
     */
    private fun setRequestingFilePermission(isRequesting: Boolean) {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_REQUESTING_FILE_PERMISSION, isRequesting)
            .apply()
    }

    /**
     * Returns false when the key has never been written.
     */
    private fun isRequestingFilePermission(): Boolean {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        return prefs.getBoolean(KEY_REQUESTING_FILE_PERMISSION, false)
    }

    private fun clearRequestingFilePermission() {
        setRequestingFilePermission(false)
    }

    /**
     * Looks up views, sets the layout manager, then builds and attaches the adapter. The
     * empty-view state depends on the adapter, so it is set last.
     */
    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        emptyView = findViewById(R.id.empty_view)
        addButton = findViewById(R.id.fab_add)

        // Tapping the shield image opens the premium screen.
        val imgKeyShield = findViewById<ImageView>(R.id.img_key_shield)
        imgKeyShield.setOnClickListener {
            val intent = Intent(this, PremiumActivity::class.java)
            startActivity(intent)
        }

        // Tutorial link
        val tutorialLayout = findViewById<LinearLayout>(R.id.btn_tutorial)
        tutorialLayout.setOnClickListener {
            val url = "https://tutorial.example/wiki/guide"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (e: Exception) {
                // Same ActivityNotFoundException case as in the dialogs, but this path only shows
                // a toast and does not log.
                Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u6d4f\u89c8\u5668", Toast.LENGTH_SHORT).show()
            }
        }

        statusBanner = findViewById(R.id.status_banner)
        tvStatusMessage = findViewById(R.id.tv_status_message)

        recyclerView.layoutManager = LinearLayoutManager(this)

        initAdapter()
        recyclerView.adapter = blacklistAdapter

        // Sets the initial visibility: with zero items the empty view shows and the list is
        // hidden.
        updateEmptyViewVisibility(blacklistAdapter.itemCount == 0)
    }

    /**
     * The other tabs replace this screen. The blacklist tab is styled as selected and has no
     * listener.
     */
    private fun initBottomNavigation() {
        val navBlock = findViewById<LinearLayout>(R.id.nav_block)
        val navBlacklist = findViewById<LinearLayout>(R.id.nav_blacklist)
        val navSettings = findViewById<LinearLayout>(R.id.nav_settings)

        // Highlight the current tab
        navBlacklist.isSelected = true
        // These casts assume child 0 is an ImageView and child 1 is a TextView; any other layout
        // order throws ClassCastException.
        val blacklistIcon = navBlacklist.getChildAt(0) as ImageView
        val blacklistText = navBlacklist.getChildAt(1) as TextView
        blacklistIcon.setColorFilter(ContextCompat.getColor(this, R.color.red))
        blacklistText.setTextColor(ContextCompat.getColor(this, R.color.red))

        // finish() stops this screen from piling up in the back stack. The zero transition here,
        // together with the finish override, removes both animations.
        navBlock.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }

        // navBlacklist gets no click listener: this page is already shown

        navSettings.setOnClickListener {
            // Guests and logged-out users go to the login screen
            if (!sessionManager.isLoggedIn() || sessionManager.isGuest()) {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("SHOW_LOGIN", true)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@setOnClickListener
            }

            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * Colors the active segment red with white text and the other white with primary text. The
     * click handlers repeat the same four color assignments, so a style change must be made in all
     * three places.
     */
    private fun initSegmentControl() {
        cardLeft = findViewById(R.id.card_left)
        cardRight = findViewById(R.id.card_right)
        tvLeft = findViewById(R.id.tv_left)
        tvRight = findViewById(R.id.tv_right)

        // Highlight the segment of the current list type
        if (blacklistType == 0) {
            cardLeft.setCardBackgroundColor(ContextCompat.getColor(this, R.color.red))
            tvLeft.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            cardRight.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            tvRight.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
        } else {
            cardRight.setCardBackgroundColor(ContextCompat.getColor(this, R.color.red))
            tvRight.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            cardLeft.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            tvLeft.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
        }

        cardLeft.setOnClickListener {
            // A tap on the segment that is already active does nothing, so the adapter is not
            // rebuilt needlessly.
            if (blacklistType != 0) {
                blacklistType = 0
                cardLeft.setCardBackgroundColor(ContextCompat.getColor(this, R.color.red))
                tvLeft.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                cardRight.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
                tvRight.setTextColor(ContextCompat.getColor(this, R.color.text_primary))

                // Reload the list for the new type
                initAdapter()
                recyclerView.adapter = blacklistAdapter

                updateEmptyViewVisibility(blacklistAdapter.itemCount == 0)
                updateStatusBanner()
            }
        }

        cardRight.setOnClickListener {
            if (blacklistType != 1) {
                blacklistType = 1
                cardRight.setCardBackgroundColor(ContextCompat.getColor(this, R.color.red))
                tvRight.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                cardLeft.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
                tvLeft.setTextColor(ContextCompat.getColor(this, R.color.text_primary))

                // Reload the list for the new type
                initAdapter()
                recyclerView.adapter = blacklistAdapter

                updateEmptyViewVisibility(blacklistAdapter.itemCount == 0)
                updateStatusBanner()
            }
        }
    }

    /**
     * Loads the list for the current type into a new adapter. The delete callback reads
     * blacklistType at tap time, through showDeleteConfirmDialog and deleteBlacklistItem.
     */
    private fun initAdapter() {
        val list = if (blacklistType == 0) {
            BlacklistManager.getBlacklist(this)
        } else {
            BlacklistManager.getComboBlacklist(this)
        }

        blacklistAdapter = BlacklistAdapter(list) { item ->
            // Items cannot be deleted while the app lock is active
            if (AppLockTimerUtils.isLockActive(this)) {
                showLockActiveDialog()
            } else {
                showDeleteConfirmDialog(item)
            }
        }
    }

    private fun showDeleteConfirmDialog(item: BlacklistItem) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_confirm_title)
            .setMessage(R.string.delete_confirm_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                deleteBlacklistItem(item)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Removes the item from storage for the current type first, then from the adapter, so the list
     * on screen matches storage without a reload.
     */
    private fun deleteBlacklistItem(item: BlacklistItem) {
        if (blacklistType == 0) {
            BlacklistManager.removeItem(this, item)
        } else {
            BlacklistManager.removeComboItem(this, item)
        }

        blacklistAdapter.removeItem(item)
        updateEmptyViewVisibility(blacklistAdapter.itemCount == 0)
        // The banner is recomputed because deleting can change the number of inactive keywords.
        updateStatusBanner()
    }

    /**
     * A keyword needs at least 2 CJK/Hiragana/Katakana/Hangul characters,
     * or at least 3 letters/digits below U+2E80.
     */
    private fun isValidKeyword(keyword: String): Boolean {
        // Two separate counters are used, and the keyword passes if either one reaches its
        // threshold.
        if (keyword.isEmpty()) return false

        var cnJpKorCount = 0
        var enDigitCount = 0

        for (char in keyword) {
            // Characters are checked one UTF-16 unit at a time. A character outside the Basic
            // Multilingual Plane arrives as two surrogate halves, which fall in neither count.
            val charType = Character.UnicodeBlock.of(char)

            if (charType == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                charType == Character.UnicodeBlock.HIRAGANA ||
                charType == Character.UnicodeBlock.KATAKANA ||
                charType == Character.UnicodeBlock.HANGUL_SYLLABLES
            ) {
                cnJpKorCount++
            }
        }

        for (char in keyword) {
            // Letters such as é (U+00E9) count here. CJK ideographs are letters too, but they lie
            // above U+2E80, so they are counted only in the first loop.
            if (char.isLetterOrDigit() && char.code < 0x2E80) {
                enDigitCount++
            }
        }

        // For example, "abc" gives enDigitCount 3 and passes, "ab" gives 2 and fails, and one
        // ideograph plus one Latin letter gives 1 and 1 and fails.
        return cnJpKorCount >= 2 || enDigitCount >= 3
    }

    /**
     * Shows the dialog for adding a keyword or a word combination.
     */
    private fun showAddBlacklistDialog() {
        // A new dialog is built on every call, and unlike the guard and accessibility prompts no
        // reference to it is kept.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_blacklist)

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val closeButton = dialog.findViewById<ImageButton>(R.id.btn_close)
        val keywordInput = dialog.findViewById<EditText>(R.id.et_keyword)
        val addButton = dialog.findViewById<Button>(R.id.btn_add)
        val dialogTitle = dialog.findViewById<TextView>(R.id.tv_dialog_title)
        val examplesTitle = dialog.findViewById<TextView>(R.id.tv_examples_title)
        val examplesText = dialog.findViewById<TextView>(R.id.tv_examples)
        val noteText = dialog.findViewById<TextView>(R.id.tv_note)

        // Texts depend on the list type
        if (blacklistType == 0) {
            dialogTitle.text = "\u6dfb\u52a0\u5230\u7f51\u7ad9/\u5173\u952e\u8bcd"
            keywordInput.hint = "\u8bf7\u8f93\u5165\u5173\u952e\u8bcd\u6216\u7f51\u7ad9"
            examplesTitle.text = "\u793a\u4f8b"
            examplesText.text = "\u00b7 \u4f60\u53ef\u4ee5\u6dfb\u52a0\u654f\u611f\u8bcd\uff1a\u897f\u74dc\u89c6\u9891\n\u00b7 \u4f60\u53ef\u4ee5\u6dfb\u52a0\u7f51\u5740\uff1ataobao.com"
            noteText.text = "\u6ce8\u610f\uff1a\u8bf7\u52ff\u6dfb\u52a0\u5df2\u4e0b\u8f7d\u7684APP\u540d\u5b57\u548c\u5e38\u89c1\u8bcd\uff0c\u5982\uff1a\u7f8e\u5973\n\u5173\u952e\u8bcd\u81f3\u5c11\u9700\u89812\u4e2a\u6c49\u5b57/\u97e9\u6587/\u65e5\u6587\u62163\u4e2a\u82f1\u6587\u5b57\u6bcd/\u6570\u5b57"
        } else {
            dialogTitle.text = "\u6dfb\u52a0\u5230\u591a\u8bcd\u7ec4\u5408"
            keywordInput.hint = "\u8bf7\u8f93\u5165\u591a\u4e2a\u8bcd\u8bed\uff0c\u7528\u7a7a\u683c\u5206\u9694"
            examplesTitle.text = "\u793a\u4f8b"
            examplesText.text = "\u00b7 \u8f93\u5165\"\u7ea2\u8272 \u84dd\u8272\"\u5c06\u4f1a\u5c4f\u853d\u540c\u65f6\u5305\u542b\"\u7ea2\u8272\"\u548c\"\u84dd\u8272\"\u7684\u5185\u5bb9\n\u00b7 \u8f93\u5165\"A B C\"\u5c06\u4f1a\u8fc7\u6ee4\u540c\u65f6\u5305\u542bA\u3001B\u548cC\u7684\u5185\u5bb9"
            noteText.text = "\u6ce8\u610f\uff1a\u6bcf\u4e2a\u8bcd\u8bed\u81f3\u5c11\u9700\u89812\u4e2a\u6c49\u5b57/\u97e9\u6587/\u65e5\u6587\u62163\u4e2a\u82f1\u6587\u5b57\u6bcd/\u6570\u5b57\uff0c\u8bcd\u8bed\u4e4b\u95f4\u7528\u7a7a\u683c\u5206\u9694"
        }

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        addButton.setOnClickListener {
            // Trimming first means input that is only whitespace becomes empty and is rejected by
            // the next check.
            val keyword = keywordInput.text.toString().trim()

            if (keyword.isEmpty()) {
                showToast("\u5173\u952e\u8bcd\u4e0d\u80fd\u4e3a\u7a7a")
                return@setOnClickListener
            }

            // Combos are validated word by word
            if (blacklistType == 0) {
                if (!isValidKeyword(keyword)) {
                    showToast("\u5173\u952e\u8bcd\u81f3\u5c11\u9700\u89812\u4e2a\u6c49\u5b57/\u97e9\u6587/\u65e5\u6587\u62163\u4e2a\u82f1\u6587\u5b57\u6bcd/\u6570\u5b57")
                    return@setOnClickListener
                }
            } else {
                // Because the text is already trimmed, splitting on runs of whitespace yields no
                // empty pieces. For example, "ab  cde" gives ["ab", "cde"], and "ab" fails, so
                // nothing is added.
                val keywords = keyword.split(Regex("\\s+"))
                for (kw in keywords) {
                    if (!isValidKeyword(kw)) {
                        showToast("\u6bcf\u4e2a\u8bcd\u8bed\u81f3\u5c11\u9700\u89812\u4e2a\u6c49\u5b57/\u97e9\u6587/\u65e5\u6587\u62163\u4e2a\u82f1\u6587\u5b57\u6bcd/\u6570\u5b57")
                        return@setOnClickListener
                    }
                }
            }

            // The whole trimmed text is passed together with blacklistType; whitespace inside it
            // is not normalized here.
            val success = BlacklistManager.addKeyword(this, keyword, blacklistType)

            if (success) {
                // Reloads the list from storage rather than inserting the new item locally, so the
                // list shows exactly what addKeyword saved.
                refreshBlacklist()
                showToast("\u6dfb\u52a0\u6210\u529f")
                dialog.dismiss()
            } else {
                // Failure may come from the keyword limit
                val canAdd = BlacklistManager.canAddMoreBlacklistItems(this)
                if (!canAdd) {
                    showToast("\u5173\u952e\u8bcd\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650\uff0c\u5347\u7ea7VIP\u65e0\u9650\u5236\u6dfb\u52a0")
                    
                    startActivity(Intent(this, PremiumActivity::class.java))
                    
                    dialog.dismiss()
                } else {
                    showToast("\u6dfb\u52a0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                }
            }
        }

        dialog.show()
    }

    /**
     * Shown only to non-VIP users with at least one inactive keyword; for example, a non-VIP user
     * with 3 inactive keywords sees the banner with 3 inserted into the message.
     */
    private fun updateStatusBanner() {
        val isVip = BlacklistManager.isUserVip(this)

        val inactiveCount = BlacklistManager.getInactiveKeywordsCount(this)

        // The banner is shown to non-VIP users with inactive keywords
        if (!isVip && inactiveCount > 0) {
            statusBanner.visibility = View.VISIBLE
            tvStatusMessage.text = "\u60a8\u6709${inactiveCount}\u4e2a\u5173\u952e\u8bcd\u672a\u6fc0\u6d3b\uff0c\u5347\u7ea7VIP\u53ef\u6fc0\u6d3b\u5168\u90e8\u5173\u952e\u8bcd"
        } else {
            statusBanner.visibility = View.GONE
        }
    }

    /**
     * Exactly one of the empty view and the list is visible at any time.
     */
    private fun updateEmptyViewVisibility(isEmpty: Boolean) {
        if (isEmpty) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Reloads the list of the current type.
     */
    private fun refreshBlacklist() {
        val items = if (blacklistType == 0) {
            BlacklistManager.getBlacklist(this)
        } else {
            BlacklistManager.getComboBlacklist(this)
        }

        blacklistAdapter.updateItems(items)
        updateEmptyViewVisibility(items.isEmpty())
        updateStatusBanner()
    }

    /**
     * Applies to every finish, including the navigation taps, so closing never animates. Android
     * 14+ uses overrideActivityTransition, and older versions use the deprecated call.
     */
    override fun finish() {
        super.finish()

        // No closing animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Uses the framework AlertDialog with RoundedDialog and puts the remaining lock time into the
     * message.
     */
    private fun showLockActiveDialog() {
        val dialog = android.app.AlertDialog.Builder(
            this, R.style.RoundedDialog
        )
            .setTitle(R.string.app_lock_active_title)
            .setMessage(
                getString(
                    R.string.app_lock_active_message,
                    AppLockTimerUtils.getRemainingTimeString(this)
                )
            )
            .setPositiveButton(R.string.ok, null)
            .create()

        // The button is styled in OnShowListener because getButton returns null until the dialog
        // has been shown. The padding values are in raw pixels.
        dialog.setOnShowListener {
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).apply {
                visibility = View.VISIBLE
                setTextColor(ContextCompat.getColor(
                    this@BlacklistActivity,
                    R.color.red
                ))
                setPadding(24, 12, 24, 12)
            }
        }

        dialog.show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the accessibility prompt is showing, back dismisses it and the activity stays open.
        // The field keeps pointing to the dismissed dialog, so later checks rely on isShowing.
        if (accessibilityDialog != null && accessibilityDialog!!.isShowing) {
            // Back closes the accessibility prompt first
            accessibilityDialog?.dismiss()
        } else {
            super.onBackPressed()
        }
    }
}
