/*
 * Applies toolbar changes requested by the page to a toolbar found under the web view's parent
 * layout. execute looks up R.id.toolbar in that parent's subtree and hands the first argument
 * object to handleNavBar. handleNavBar posts the changes to the UI thread. Success is reported
 * right after posting, before the changes run. It is also reported when no toolbar or no argument
 * object was found.
 */
package vip.ylyw.crmapi.cordova

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jaeger.library.StatusBarUtil
import com.orhanobut.logger.Logger
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject
import vip.ylyw.crmapi.R

/**
 * 导航栏相关操作
 */
open class NavBarPlugin : CordovaPlugin() {
    override fun execute(action: String?, args: CordovaArgs?, callbackContext: CallbackContext?): Boolean {
        Logger.d("action = $action, args = ${args?.getJSONObject(0)}")
        try {
            if ("navbar" == action && webView?.view != null) {
                // Only the subtree of the web view's parent is searched. A toolbar placed
                // elsewhere yields null, and nothing is changed.
                val toolbar = (webView.view.parent as ViewGroup?)?.findViewById<View>(R.id.toolbar)
                val obj = args?.getJSONObject(0)
                if (obj != null && toolbar != null) {
                    handleNavBar(obj, toolbar)
                }
                callbackContext?.success()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.execute(action, args, callbackContext)
    }

    /**
     * 处理导航栏样式
     */
    private fun handleNavBar(navbarObj: JSONObject, toolbar: View) {
        // Views must be changed on the UI thread. This block needs its own catch because
        // exceptions thrown inside the posted code never reach execute's try.
        cordova.activity.runOnUiThread {
            try {
                if (navbarObj.has("hide_nav_bar")) {
                    // When "hide_nav_bar" is true the toolbar becomes GONE and frees its layout
                    // space. When it is false the toolbar is shown again.
                    toolbar.visibility = if (navbarObj.getBoolean("hide_nav_bar")) View.GONE else View.VISIBLE
                }
                if (navbarObj.has("hide_back")) {
                    // The back view uses INVISIBLE rather than GONE, so it keeps its space in the
                    // toolbar layout.
                    toolbar.findViewById<View>(R.id.tvBack)?.visibility =
                            if (navbarObj.getBoolean("hide_back")) View.INVISIBLE else View.VISIBLE
                }
                if (navbarObj.has("nav_bar_title")) {
                    toolbar.findViewById<TextView>(R.id.tvTitle)?.text = navbarObj.getString("nav_bar_title")
                }
                if (navbarObj.has("nav_bar_title_color")) {
                    // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB". An
                    // unparsable string throws IllegalArgumentException, which is caught below,
                    // and every key checked after it is skipped.
                    toolbar.findViewById<TextView>(R.id.tvTitle)?.setTextColor(Color.parseColor(navbarObj.getString("nav_bar_title_color")))
                }
                if (navbarObj.has("nav_bar_color")) {
                    // The status bar is tinted with the same parsed color as the toolbar
                    // background.
                    StatusBarUtil.setColor(cordova.activity, Color.parseColor(navbarObj.getString("nav_bar_color")), 0)
                    toolbar.setBackgroundColor(Color.parseColor(navbarObj.getString("nav_bar_color")))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
