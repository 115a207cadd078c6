/*
 * Shows a Cordova web page inside a layout with a toolbar, and sets up the toolbar, back button
 * and status bar from the launching intent's extras. It also forwards app-wide EventBus events to
 * the page as JavaScript events. The activity registers on EventBus in onCreate and unregisters in
 * onDestroy. Status bar tinting picks a path by API level, and on older releases falls back to
 * vendor window flags set through reflection. RouterEvent chooses the next screen from the prefix
 * of a URL.
 */
package vip.ylyw.crmapi.activities

import android.app.Instrumentation
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.orhanobut.logger.Logger
import com.readystatesoftware.systembartint.SystemBarTintManager

import java.lang.reflect.Method

import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.sendJavascriptEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.events.LoginEvent
import vip.ylyw.crmapi.events.LogoutEvent
import vip.ylyw.crmapi.events.RouterEvent
import vip.ylyw.crmapi.events.WebCustomEvent
import vip.ylyw.crmapi.views.textview.IconFontTextView

/**
 * Open so subclasses can override shouldDarkStatusBar and setupStatusBar to restyle the status
 * bar.
 */
open class WebActivity : CordovaActivity() {

    /**
     * Keys read from the launching intent's extras in onCreate; boolean flags default to false
     * when missing.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_HIDE_NAV_BAR = "hide_nav_bar"
        const val EXTRA_HIDE_BACK = "hide_back"
        const val EXTRA_NAV_BACK_CLOSE = "nav_bar_close"
        const val EXTRA_NAV_BAR_TITLE = "nav_bar_title"
        const val EXTRA_NAV_BAR_COLOR = "nav_bar_color"
        const val EXTRA_NAV_BAR_TITLE_COLOR = "nav_bar_title_color"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration is needed for the @Subscribe methods below to receive events, and must stay
        // paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        // Applies the default white status bar first; EXTRA_NAV_BAR_COLOR may replace it further
        // down.
        setupStatusBar(resources.getColor(R.color.activity_white_background), shouldDarkStatusBar())
        val bundle = intent.extras
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true)
        }
        // Cordova builds the view hierarchy through createViews when the first URL loads, so the
        // toolbar lookups below come after this call.
        loadUrl(getIntent().getStringExtra(EXTRA_URL))
        if (bundle != null && bundle.getBoolean(EXTRA_HIDE_NAV_BAR, false)) {
            val toolbar: LinearLayout? = findViewById<LinearLayout>(R.id.toolbar)
            toolbar?.visibility = View.GONE
        }
        if (bundle != null && bundle.getBoolean(EXTRA_HIDE_BACK, false)) {
            val tvBack: IconFontTextView? = findViewById<IconFontTextView>(R.id.tvBack)
            tvBack?.visibility = View.INVISIBLE
        }

        // Only swaps the back icon's glyph for a close glyph; tapping it still sends a BACK key.
        if (bundle != null && bundle.getBoolean(EXTRA_NAV_BACK_CLOSE, false)) {
            val tvBack: IconFontTextView? = findViewById<IconFontTextView>(R.id.tvBack)
            tvBack?.text = resources.getString(R.string.iconfont_all_close)
        }

        if (bundle != null && bundle.containsKey(EXTRA_NAV_BAR_TITLE)) {
            val tvTitle: TextView? = findViewById<TextView>(R.id.tvTitle)
            tvTitle?.text = bundle.getString(EXTRA_NAV_BAR_TITLE, "")
        }

        // A colour such as "#1e88e5" tints both the status bar and the toolbar; an unparsable
        // string throws at the first parse, so neither is changed.
        if (bundle != null && bundle.containsKey(EXTRA_NAV_BAR_COLOR)) {
            try {
                setupStatusBar(Color.parseColor(bundle.getString(EXTRA_NAV_BAR_COLOR, "#ffffff")), shouldDarkStatusBar())
                val toolbar: LinearLayout? = findViewById<LinearLayout>(R.id.toolbar)
                toolbar?.setBackgroundColor(Color.parseColor(bundle.getString(EXTRA_NAV_BAR_COLOR, "#ffffff")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The "#3c3c3c" fallback applies only when the key is present but maps to null.
        if (bundle != null && bundle.containsKey(EXTRA_NAV_BAR_TITLE_COLOR)) {
            try {
                val tvTitle: TextView? = findViewById<TextView>(R.id.tvTitle)
                tvTitle?.setTextColor(Color.parseColor(bundle.getString(EXTRA_NAV_BAR_TITLE_COLOR, "#3c3c3c")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The back button fakes a hardware BACK key press. Instrumentation's synchronous key
        // injection may not run on the main thread, hence doAsync. The visibility check means
        // nothing is sent while the button is hidden.
        val tvBack = findViewById<IconFontTextView>(R.id.tvBack)
        tvBack.onClick {
            doAsync {
                if (findViewById<IconFontTextView>(R.id.tvBack).visibility == View.VISIBLE) {
                    Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                }
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Replaces Cordova's default layout: the web view fills the "root" container of
     * activity_cordova, so the toolbar views that onCreate looks up are present.
     */
    override fun createViews() {
        appView.view.id = 100
        appView.view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(R.layout.activity_cordova)
        val root = findViewById<ViewGroup>(R.id.root)
        root.addView(appView.view)

        // The Cordova "BackgroundColor" preference; a value that isn't a valid number is logged
        // and ignored.
        if (this.preferences.contains("BackgroundColor")) {
            try {
                val backgroundColor = this.preferences.getInteger("BackgroundColor", Color.BLACK)
                appView.view.setBackgroundColor(backgroundColor)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }

        appView.view.requestFocusFromTouch()
    }

    /**
     * Subclasses return false to keep light status bar icons.
     */
    protected open fun shouldDarkStatusBar(): Boolean {
        return true
    }

    /**
     * On API 23+ the colour is set directly, and the light-status-bar flag is set only when
     * setDark is true; otherwise systemUiVisibility is left untouched. On API 19–22 MIUI is tried
     * first, then Flyme, and if neither succeeds nothing changes. After a vendor success, API
     * 21–22 set the colour directly, while 19–20 make the bar translucent and draw a tinted view
     * behind it.
     */
    protected open fun setupStatusBar(color: Int, setDark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //23
            window.statusBarColor = color
            if (setDark) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //19
            if (MIUISetStatusBarLightMode(window, setDark)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = color
                } else {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    //透明状态栏
                    SystemBarTintManager(this).run {
                        this.isStatusBarTintEnabled = true
                        this.setStatusBarTintColor(color)
                    }
                }
            } else if (FlymeSetStatusBarLightMode(window, setDark)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = color
                } else {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    //透明状态栏
                    SystemBarTintManager(this).run {
                        this.isStatusBarTintEnabled = true
                        this.setStatusBarTintColor(color)
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the reflective calls finish without throwing, so false means the MIUI
     * window API isn't available. setExtraFlags takes (value, mask): passing the flag as both sets
     * it, and passing 0 with the flag as mask clears it.
     */
    private fun MIUISetStatusBarLightMode(window: Window?, setDark: Boolean) : Boolean{
        var result = false
        if (window != null) {
            val win = window::class.java
            try {
                // The flag is a static field, hence getInt(null).
                val darkModeFlag = Class.forName("android.view.MiuiWindowManager\$LayoutParams").getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null)
                val extraFlagField: Method =
                    win.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                if (setDark) {
                    //状态栏亮色且黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag)
                }
                result = true
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Sets or clears the dark-icon bit in the window's hidden meizuFlags field. For example, with
     * value 0 and bit 512, setDark gives 512 and clearing gives 0. It returns true only when every
     * reflective step succeeds.
     */
    private fun FlymeSetStatusBarLightMode(window: Window?, setDark: Boolean) : Boolean{
        var result = false
        if (window != null) {
            try {
                val lp = window.attributes
                val darkFlag =
                    WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                value = if (setDark) {
                    value or bit
                } else {
                    value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // The modified LayoutParams must be assigned back for the window to apply the new
                // flags.
                window.attributes = lp
                result = true
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Runs on the main thread because the web view may only be touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) { //登录
        appView?.run {
            if (this is CordovaWebViewImpl) {
                this.sendJavascriptEvent("userlogin")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(event: LogoutEvent) { //登出
        appView?.run {
            if (this is CordovaWebViewImpl) {
                this.sendJavascriptEvent("userlogout")
            }
        }
    }

    /**
     * A null or empty event name sends nothing to the page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebCustomEvent(event: WebCustomEvent) { //发送自定义事件
        val webEvent = event.event
        if (webEvent != null && !webEvent.isNullOrEmpty()) {
            appView?.run {
                if (this is CordovaWebViewImpl) {
                    this.sendJavascriptEvent(webEvent)
                }
            }
        }
    }

    /**
     * Every registered WebActivity in the back stack receives the event. The shared invoked flag
     * makes only the first one to handle it start a screen, so one route opens one page.
     */
    @Subscribe(priority = 0, threadMode = ThreadMode.MAIN)
    fun onRouter(event: RouterEvent) {
        val pageUrl = event.page
        if (event.invoked) {
            return
        }
        event.invoked = true
        if (pageUrl.startsWith("http") || pageUrl.startsWith("https")) { //应用外部，web页面
            AnkoInternals.internalStartActivity(this, WebActivity::class.java, arrayOf("url" to pageUrl))
        } else if (pageUrl.startsWith("ylyw://tabbar")) { //首页tabbar页面
            AnkoInternals.internalStartActivity(this, MainActivity::class.java, arrayOf("tabbar" to pageUrl))
        } else { //应用页面
            // The handler list is queried first because startActivity throws when no activity
            // matches this action and data; unmatched routes are only logged.
            val intent = Intent("android.intent.action.YLYW")
            intent.data = Uri.parse(pageUrl)
            val pm = packageManager
            val list: List<ResolveInfo>? = pm?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list == null || list.isEmpty()) {
                Logger.d("route page not found!")
            } else {
                startActivity(intent)
            }
        }
    }
}
