/*
 * Turns route requests from the page into activity launches. A "page" value starting with "http"
 * or "file" opens WebActivity with the URL and navigation bar options as extras. Any other value
 * goes to routePage. routePage handles the login link, opens MainActivity for tab bar links, and
 * otherwise tries an implicit intent that is started only if some activity resolves it. A "finish"
 * flag on the route, or the separate finish action, closes the current activity.
 */
package vip.ylyw.crmapi.cordova

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.orhanobut.logger.Logger
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject
import vip.ylyw.crmapi.activities.MainActivity
import vip.ylyw.crmapi.activities.WebActivity
import vip.ylyw.crmapi.extensions.logout

/**
 * 路由相关操作
 */
open class RouterPlugin : CordovaPlugin() {
    override fun execute(action: String?, args: CordovaArgs?, callbackContext: CallbackContext?): Boolean {
        Logger.d("action = $action, args = ${args?.optJSONObject(0)}")
        try {
            if ("route" == action) {
                val routerObj = args?.getJSONObject(0)
                when {
                    routerObj != null && routerObj.has("page") && routerObj.getString("page").startsWith("http") -> {
                        routeWeb(routerObj)
                    }
                    routerObj != null && routerObj.has("page") && routerObj.getString("page").startsWith("file") -> {
                        routeWeb(routerObj)
                    }
                    else -> if (routerObj != null && routerObj.has("page")) {
                        routePage(routerObj.getString("page"))
                    }
                }
                // This runs after the launch has been requested and applies to web and native
                // routes alike, so "finish" true removes the calling screen once the new one is
                // started.
                if (routerObj != null && routerObj.has("finish") && routerObj.getBoolean("finish")) {
                    cordova.activity.finish()
                }
                callbackContext?.success()
                return true
            } else if ("finish" == action) {
                cordova.activity.finish()
                callbackContext?.success()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.execute(action, args, callbackContext)
    }

    /**
     * 处理网页路由
     */
    private fun routeWeb(routerObj: JSONObject) {
        val intent = Intent(cordova.activity, WebActivity::class.java)
        // The extra is only put when the value is true, so WebActivity receives it only for
        // hiding; false leaves it absent.
        if (routerObj.has("hide_nav_bar") && routerObj.getBoolean("hide_nav_bar")) {
            intent.putExtra("hide_nav_bar", routerObj.getBoolean("hide_nav_bar"))
        }
        if (routerObj.has("nav_bar_title")) {
            intent.putExtra("nav_bar_title", routerObj.getString("nav_bar_title"))
        }
        if (routerObj.has("nav_bar_title_color")) {
            intent.putExtra("nav_bar_title_color", routerObj.getString("nav_bar_title_color"))
        }
        if (routerObj.has("nav_bar_color")) {
            intent.putExtra("nav_bar_color", routerObj.getString("nav_bar_color"))
        }
        if (routerObj.has("page")) {
            // The page value is passed under the extra name "url", not "page".
            intent.putExtra("url", routerObj.getString("page"))
        }
        cordova.activity.startActivity(intent)
    }

    /**
     * 处理原生路由
     */
    private fun routePage(page: String?) {
        // A null or empty page is logged and ignored.
        if ((page ?: "").isEmpty()) {
            Logger.d("route page param is empty!")
            return
        }
        if (page == "ylyw://app/login") {
            cordova.activity?.logout()
            return
        }
        if (page?.startsWith("ylyw://tabbar") == true) {
            val intent = Intent(cordova.activity, MainActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is set, and the full tab bar URI is handed to MainActivity
            // under the "tabbar" extra.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("tabbar", page)
            cordova.activity?.startActivity(intent)
            return
        }

        // Other pages use the custom action with the page as the data URI. queryIntentActivities
        // with MATCH_DEFAULT_ONLY checks for a receiver first, because startActivity with no match
        // would throw ActivityNotFoundException.
        val intent = Intent("android.intent.action.YLYW")
        intent.data = Uri.parse(page ?: "")
        val resolves = cordova.activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (resolves != null && resolves.isNotEmpty()) {
            cordova.activity.startActivity(intent)
        } else {
            Logger.d("route page not found!")
        }
    }
}
