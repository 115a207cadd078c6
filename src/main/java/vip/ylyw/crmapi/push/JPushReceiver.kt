/*
 * Handles JPush callbacks. On registration it sends the registration id, with the cached user's
 * token, to the server. When a notification is opened or a custom message arrives, it passes the
 * "url" field of the message's JSON extras to routePage. routePage picks one target per route:
 * logout for the login route, MainActivity for tabbar routes, a posted RouterEvent when any
 * subscriber exists, WebActivity for http routes, or else an activity that resolves the custom
 * YLYW action. Every launch goes through the application context, hence FLAG_ACTIVITY_NEW_TASK.
 */
package vip.ylyw.crmapi.push

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.alibaba.fastjson.JSON
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber
import org.greenrobot.eventbus.EventBus
import vip.ylyw.crmapi.activities.MainActivity
import vip.ylyw.crmapi.activities.WebActivity
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.NewMessageEvent
import vip.ylyw.crmapi.events.RouterEvent
import vip.ylyw.crmapi.extensions.logout
import vip.ylyw.crmapi.extensions.userJson

class JPushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context?, registrationId: String?) {
        Logger.d("JPushReceiver registrationId = $registrationId")
        // Without a context or a cached user, "{}" parses to an empty object, so no token is found
        // and nothing is sent.
        val user = JSON.parseObject(context?.userJson() ?: "{}")
        if (user != null) {
            if (user.containsKey("token")) {
                // Only a user whose cached JSON holds a token links the registration id to the
                // account; the response is only logged.
                ApiManager.webApi.requestWithAllData(ApiManager.apiService.setPushId(registrationId, user.getString("token")), object : ApiSubscriber<JsonResult>() {
                    override fun onNext(t: JsonResult?) {
                        Logger.json(t?.toJSONString())
                    }
                })
            }
        }
    }

    /**
     * 通知打开
     */
    override fun onNotifyMessageOpened(context: Context?, notificationMessage: NotificationMessage?) {
        Logger.d("JPushReceiver onNotifyMessageOpened = $notificationMessage")
        // Despite the name this holds the whole extras JSON, not the route; empty or null extras
        // skip routing.
        val url = notificationMessage?.notificationExtras
        if (!TextUtils.isEmpty(url)) {
            val jsonObject = JSON.parseObject(url)
            if (jsonObject != null && jsonObject.containsKey("url")) {
                val route = jsonObject.getString("url")
                if (route != null) routePage(context, route)
            }
        }
    }

    /**
     * 自定义消息
     */
    override fun onMessage(context: Context?, customMessage: CustomMessage?) {
        // Posted for every custom message, even one whose extras carry no route.
        EventBus.getDefault().post(NewMessageEvent())
        Logger.d("JPushReceiver onMessage = $customMessage")
        val url = customMessage?.extra
        if (url != null) {
            val jsonObject = JSON.parseObject(url)
            val route = jsonObject?.getString("url")
            if (route != null) routePage(context, route)
        }
    }

    private fun routePage(context: Context?, page: String) {
        if (page.isEmpty()) {
            Logger.d("route page param is empty!")
            return
        }
        // The login route logs the user out instead of opening a page, and routing stops there.
        if (page == "ylyw://app/login") {
            context?.logout()
            return
        }
        if (page.startsWith("ylyw://tabbar")) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("tabbar", page)
            context?.applicationContext?.startActivity(intent)
        } else if (EventBus.getDefault().hasSubscriberForEvent(RouterEvent::class.java)) {
            EventBus.getDefault().post(RouterEvent(page, false))
        } else {
            if (page.startsWith("http") || page.startsWith("https")) {
                val intent = Intent(context, WebActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("url", page)
                context?.applicationContext?.startActivity(intent)
                return
            }
            // Started only when the package manager finds a default-category activity for this
            // action and data, since startActivity would throw otherwise.
            val intent = Intent("android.intent.action.YLYW")
            intent.data = Uri.parse(page)
            val resolves = context?.packageManager?.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (resolves == null || resolves.isEmpty()) {
                Logger.d("route page not found!")
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.applicationContext?.startActivity(intent)
            }
        }
    }

}
