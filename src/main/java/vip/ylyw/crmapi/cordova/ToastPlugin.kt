/*
 * Shows a toast, or an ErrorDialog, using the first argument as the text. Unlike the other plugins
 * it overrides the JSONArray form of execute, so its argument is read as a plain string rather
 * than an object.
 */
package vip.ylyw.crmapi.cordova

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import vip.ylyw.crmapi.extensions.toast
import vip.ylyw.crmapi.views.dialog.ErrorDialog

/**
 * 提示信息操作
 */
open class ToastPlugin : CordovaPlugin() {
    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        try {
            if ("toast" == action && args != null) {
                // getString(0) throws on an empty array. The exception is printed and the call
                // falls through to super.execute.
                cordova.activity.toast(args.getString(0))
                callbackContext?.success()
                return true
            } else if ("error" == action && args != null) {
                ErrorDialog(cordova.activity).apply { errorText = args.getString(0) }.show()
                callbackContext?.success()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.execute(action, args, callbackContext)
    }
}
