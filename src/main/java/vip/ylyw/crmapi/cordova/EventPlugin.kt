/*
 * Lets the web page post named events into the default EventBus and register or remove event names
 * on the Cordova web view. All three actions read "event_name" from the first argument object. If
 * that key is missing, the callback gets an error, but the action still counts as handled.
 * Registering and removing only act when the web view is a CordovaWebViewImpl, using extension
 * functions from the Cordova package. For any other web view type the callback still reports
 * success without doing anything.
 */
package vip.ylyw.crmapi.cordova

import com.orhanobut.logger.Logger
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.registerEvent
import org.apache.cordova.removeEvent
import org.greenrobot.eventbus.EventBus
import vip.ylyw.crmapi.events.WebCustomEvent

/**
 * 事件触发相关操作
 */
open class EventPlugin : CordovaPlugin() {
    override fun execute(action: String?, args: CordovaArgs?, callbackContext: CallbackContext?): Boolean {
        try {
            Logger.d("action = $action, args = ${args?.getJSONObject(0)}")
            when (action) {
                "send_event" -> {
                    val obj = args?.getJSONObject(0)
                    // The value is cast to String. A non-string "event_name" throws
                    // ClassCastException, which the outer catch prints before falling through to
                    // super.execute.
                    if (obj != null && obj.has("event_name")) {
                        val eventName = obj.get("event_name") as String
                        // Subscribers to WebCustomEvent receive only the name. The page gets back
                        // a success callback with no data.
                        EventBus.getDefault().post(WebCustomEvent(eventName))
                        callbackContext?.success()
                    } else {
                        callbackContext?.error("not have a event_name!")
                    }
                    return true
                }
                "register_event" -> {
                    val obj = args?.getJSONObject(0)
                    if (obj != null && obj.has("event_name")) {
                        val eventName = obj.get("event_name") as String
                        // The inherited field is copied into a local so the smart cast after the
                        // type check can hold; Kotlin cannot smart-cast a mutable field.
                        val webView = webView
                        if (webView is CordovaWebViewImpl) {
                            webView.registerEvent(eventName)
                        }
                        callbackContext?.success()
                    } else {
                        callbackContext?.error("not have a event_name!")
                    }
                    return true
                }
                "remove_event" -> {
                    val obj = args?.getJSONObject(0)
                    if (obj != null && obj.has("event_name")) {
                        val eventName = obj.get("event_name") as String
                        val webView = webView
                        if (webView is CordovaWebViewImpl) {
                            webView.removeEvent(eventName)
                        }
                        callbackContext?.success()
                    } else {
                        callbackContext?.error("not have a event_name!")
                    }
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is reached for actions other than the three above, or after an exception.
        return super.execute(action, args, callbackContext)
    }
}
