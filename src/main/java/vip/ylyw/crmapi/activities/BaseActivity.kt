/*
 * Base for the app's screens: sets the status bar color and icon mode, keeps the activity
 * registered with EventBus for its lifetime, and wires an optional back view to finish().
 * Subclasses start API calls through request(), which records each id returned by
 * ApiManager.webApi so onDestroy can cancel them all. On Android M and above, the status bar uses
 * the platform API. On KitKat up to M, it is only recolored after a MIUI or Flyme reflection hook
 * has set dark icons. enterGarden loads the menus for a chosen garden and opens MainActivity, and
 * subclasses adjust behavior through shouldDarkStatusBar and invokeLoginInvalid.
 */
package vip.ylyw.crmapi.activities

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.readystatesoftware.systembartint.SystemBarTintManager
import com.ralbevex.webapi.core.ApiSubscriber
import com.ralbevex.webapi.response.ApiResult

import io.reactivex.Flowable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.GardenPickEvent
import vip.ylyw.crmapi.events.LoginInvalidEvent
import vip.ylyw.crmapi.extensions.toast
import vip.ylyw.crmapi.extensions.userJson

open class BaseActivity : AppCompatActivity() {
    /**
     * Ids are added for every request and never removed when a request ends, so onDestroy passes
     * finished ones to cancelRequests too.
     */
    private val requests = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs inside super.onCreate, so a subclass's shouldDarkStatusBar override is called
        // before the rest of that subclass's onCreate body and must not rely on fields it sets.
        setupStatusBar(resources.getColor(R.color.activity_white_background), shouldDarkStatusBar())
        // EventBus refuses to register a class with no @Subscribe methods; onLoginInvalid below
        // gives every subclass one.
        EventBus.getDefault().register(this)
    }

    /**
     * Runs after every setContentView, so any layout containing a tvBack view gets a back action;
     * if the layout has no tvBack, findViewById returns null and nothing is wired.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        findViewById<TextView>(R.id.tvBack)?.onClick {
            finish()
        }
    }

    override fun onDestroy() {
        // Cancels all recorded requests before unregistering and before the superclass teardown.
        ApiManager.webApi.cancelRequests(requests)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    protected open fun setupStatusBar(color: Int, darkStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().statusBarColor = color
            if (darkStatusBar) {
                // Assigns the whole systemUiVisibility value, so other visibility flags set
                // earlier are replaced; with darkStatusBar false nothing is cleared.
                getWindow().decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and Lollipop the color is applied only if one of the vendor hooks
            // succeeds; if neither does, the status bar is left untouched.
            if (MIUISetStatusBarLightMode(window, darkStatusBar)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().statusBarColor = color
                } else {
                    // KitKat has no statusBarColor, so the bar is made translucent and
                    // SystemBarTintManager draws a tinted view behind it.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    val tintManager = SystemBarTintManager(this)
                    tintManager.isStatusBarTintEnabled = true
                    tintManager.setStatusBarTintColor(color)
                }
            } else if (FlymeSetStatusBarLightMode(window, darkStatusBar)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().statusBarColor = color
                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    val tintManager = SystemBarTintManager(this)
                    tintManager.isStatusBarTintEnabled = true
                    tintManager.setStatusBarTintColor(color)
                }
            }
        }
    }

    // Sets the status bar icon mode through MIUI's private window flag
    private fun MIUISetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (window != null) {
            val clazz = window.javaClass
            try {
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                // The field is static, so the object passed to getInt is ignored.
                val darkModeFlag = field.getInt(layoutParams)
                val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.java, Int::class.java)
                if (dark) {
                    // setExtraFlags takes a value and a mask: the flag as both sets it, while 0
                    // with the flag as mask clears it.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag)
                }
                // Reached only if every lookup and call succeeded; any exception, such as the
                // class being absent, leaves result false so the caller tries Flyme next.
                result = true
            } catch (e: Exception) {
            }
        }
        return result
    }

    // Sets the status bar icon mode through Flyme's private layout params fields
    private fun FlymeSetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (window != null) {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // Reading a static field, hence the null receiver.
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                // Sets or clears only that bit, keeping the other meizuFlags bits as they were.
                value = if (dark) value or bit else value and bit.inv()
                meizuFlags.setInt(lp, value)
                // Reassigning attributes pushes the modified layout params back to the window.
                window.attributes = lp
                result = true
            } catch (e: Exception) {
            }
        }

        return result
    }

    fun <T, R : ApiResult<T>> request(flowable: Flowable<R>, subscriber: ApiSubscriber<R>) {
        requests.add(ApiManager.webApi.requestWithAllData(flowable, subscriber))
    }

    /**
     * Disables targetView while the call runs to block repeat taps; the wrapper forwards onNext
     * and onError to the caller's subscriber and re-enables the view after either one, with
     * onError first getting ApiSubscriber's own handling.
     */
    fun <T, R : ApiResult<T>> request(flowable: Flowable<R>, subscriber: ApiSubscriber<R>, targetView: View?) {
        targetView?.isClickable = false
        requests.add(ApiManager.webApi.requestWithAllData(flowable, object : ApiSubscriber<R>() {
            override fun onNext(result: R) {
                subscriber.onNext(result)
                targetView?.isClickable = true
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                subscriber.onError(e)
                targetView?.isClickable = true
            }
        }))
    }

    /**
     * Sends garden_id with the stored user's token, which is null if userJson parses to nothing.
     * MainActivity opens only if company.rootPages is non-empty; otherwise a toast says no
     * navigation menu is available. The view passed in stays disabled until the call ends.
     */
    protected fun enterGarden(garden: JSONObject, view: View?) {
        val user = JSON.parseObject(userJson())
        val flowable = ApiManager.apiService.bottomMenu(garden.getString("garden_id"),
                user?.getString("token"))
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(result: JsonResult?) {
                val array = result?.getJSONObject("company")?.getJSONArray("rootPages")
                if (array != null && array.size > 0) {
                    startActivity<MainActivity>("menus" to array.toJSONString())
                    EventBus.getDefault().post(GardenPickEvent())
                    finish()
                } else {
                    toast("无可用导航菜单")
                }
            }
        }, view)
    }

    /**
     * Delivered on the main thread; the default invokeLoginInvalid does nothing, so only
     * subclasses that override it react.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginInvalid(event: LoginInvalidEvent) {
        invokeLoginInvalid()
    }

    protected open fun invokeLoginInvalid() {

    }

    /**
     * True asks for dark status bar icons, suited to the light background color passed in
     * onCreate.
     */
    protected open fun shouldDarkStatusBar(): Boolean {
        return true
    }
}
