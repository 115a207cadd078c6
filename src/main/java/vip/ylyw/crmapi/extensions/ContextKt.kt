/*
 * Context extensions for toasts, login and garden state, key-value caching, web requests and the
 * soft keyboard. User and garden data are JSON strings in the private "ylyw_sp" preferences file,
 * and null or "{}" counts as absent. Logout writes "{}" to both entries, posts LogoutEvent and
 * restarts at LoginActivity. Every preference write passes true to edit, so it commits
 * synchronously instead of applying in the background.
 */
package vip.ylyw.crmapi.extensions

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.content.edit

import com.alibaba.fastjson.JSON
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber
import com.ralbevex.webapi.response.ApiResult

import io.reactivex.Flowable

import org.greenrobot.eventbus.EventBus

import org.jetbrains.anko.runOnUiThread

import vip.ylyw.crmapi.activities.LoginActivity
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.LogoutEvent

/**
 * Always centred; use toastWithGravity for another position.
 */
fun Context.toast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    toastWithGravity(msg, duration, Gravity.CENTER)
}

fun Context.toastWithGravity(msg: String, duration: Int = Toast.LENGTH_SHORT, gravity: Int = Gravity.CENTER) {
    // Posting to the UI thread lets callers on background threads show toasts.
    this.runOnUiThread {
        val toast = Toast.makeText(this, msg, duration)
        toast.setGravity(gravity, 0, 0)
        toast.show()
    }
}

// 用户信息
fun Context.setUser(json: String?) = getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).edit(true) { putString("ylyw_sp_user", json) }

/**
 * Returns null if nothing was ever stored; after logout it returns "{}".
 */
fun Context.userJson(): String? = getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).getString("ylyw_sp_user", null)

fun Context.setGarden(json: String?) = getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).edit(true) { putString("ylyw_sp_garden", json) }

fun Context.gardenJson(): String? = getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).getString("ylyw_sp_garden", null)

/**
 * @see userJson()
 */
fun Context.isLogin(): Boolean {
    val userJson = userJson()
    // "{}" is what logout writes, so it counts as logged out, the same as a missing entry.
    return userJson != null && userJson != "{}"
}

/**
 * 退出登录
 */
fun Context.logout() {
    // 退出清空推送别名
    if (isLogin()) {
        // The token must be read here, before setUser below overwrites the stored user JSON.
        val token = JSON.parseObject(userJson()).getString("token")
        val flowable = ApiManager.apiService.setPushId("", token)
        // Fire-and-forget: the result is only logged, and local logout continues without waiting
        // for the server.
        ApiManager.webApi.requestWithAllData(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(result: JsonResult?) {
                Logger.json(result?.toJSONString())
            }
        })
    }
    // 设置个人信息为空
    setUser("{}")
    setGarden("{}")
    EventBus.getDefault().post(LogoutEvent())
    val intent = Intent(this, LoginActivity::class.java)
    // NEW_TASK is needed because this Context may not be an Activity, and CLEAR_TASK drops the
    // existing back stack so the user cannot navigate back into the app.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(intent)
}

fun Context.isPickGarden(): Boolean {
    val gardenJson = gardenJson()
    // Uses the same rule as isLogin: a missing entry or "{}" means no garden is picked.
    return gardenJson != null && gardenJson != "{}"
}

/**
 * Keys share the file with the user and garden entries, so passing those keys changes login state;
 * a null value acts as removal, per SharedPreferences.
 */
fun Context.putCache(key: String?, value: String?) {
    // A null key is ignored without any error.
    if (key == null) return
    getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).edit(true) { putString(key, value) }
}

/**
 * Returns null both for a null key and for a key that was never stored.
 */
fun Context.getCache(key: String?): String? {
    if (key == null) return null
    return getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).getString(key, null)
}

fun Context.deleteCache(key: String?) {
    if (key == null) return
    getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE).edit(true) { remove(key) }
}

/**
 * Forwards straight to the shared web API; the receiver Context is not used.
 */
inline fun <T, reified R : ApiResult<T>> Context.request(flowable: Flowable<R>, subscriber: ApiSubscriber<R>) {
    ApiManager.webApi.requestWithAllData(flowable, subscriber)
}

/**
 * Makes targetView unclickable until the request reaches onNext or onError, so repeated taps
 * cannot fire duplicate requests.
 */
inline fun <T, reified R : ApiResult<T>> Context.request(flowable: Flowable<R>, subscriber: ApiSubscriber<R>, targetView: View?) {
    targetView?.isClickable = false
    ApiManager.webApi.requestWithAllData(flowable, object : ApiSubscriber<R>() {
        override fun onNext(result: R) {
            // The caller's subscriber runs first, and the view is re-enabled only after it
            // returns.
            subscriber.onNext(result)
            targetView?.isClickable = true
        }

        override fun onError(e: Throwable?) {
            subscriber.onError(e)
            targetView?.isClickable = true
        }
    })
}

/**
 * A null view does nothing, since the window token comes from the view.
 */
fun Context.hideKeyboard(view: View?) {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (view != null) {
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * Does nothing for a null view; the view usually needs focus for the keyboard to appear.
 */
fun Context.showKeyboard(view: View?) {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (view != null) {
        manager.showSoftInput(view, 0)
    }
}
