/*
 * Bridges cache calls from the web page to the activity's cache extensions. Each action reads
 * "key" from the first argument object, and saving also reads "value"; the callback is then told
 * it succeeded. An exception, such as a missing argument or key, is printed, and the call falls
 * through to the base class as if the action were unknown.
 */
package vip.ylyw.crmapi.cordova

import com.orhanobut.logger.Logger
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import vip.ylyw.crmapi.extensions.deleteCache
import vip.ylyw.crmapi.extensions.getCache
import vip.ylyw.crmapi.extensions.putCache

/**
 * 缓存相关操作
 */
class CachePlugin : CordovaPlugin() {
    override fun execute(action: String?, args: CordovaArgs?, callbackContext: CallbackContext?): Boolean {
        try {
            Logger.d("action = $action, args = ${args?.getJSONObject(0)}")
            val obj = args?.getJSONObject(0)
            when (action) {
                "save_data" -> {
                    cordova?.activity?.putCache(obj?.getString("key"), obj?.getString("value"))
                    callbackContext?.success()
                    return true
                }
                "data_state" -> {
                    // Whatever getCache returns for the key goes straight to the callback as the
                    // success result.
                    callbackContext?.success(cordova?.activity?.getCache(obj?.getString("key")))
                    return true
                }
                "delete_data" -> {
                    cordova?.activity?.deleteCache(obj?.getString("key"))
                    callbackContext?.success()
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This is reached for unmatched actions and after a caught exception.
        return super.execute(action, args, callbackContext)
    }
}
