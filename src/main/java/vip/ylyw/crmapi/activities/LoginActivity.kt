/*
 * Handles account login and sends the user on to a garden screen. onLogin checks the inputs, sends
 * the account and an MD5 hash of the password, and on success saves the account for prefill. If
 * the response has a company token and JPush has a registration id, it registers that id before
 * moving on. pickGarden opens the picker or the detail screen, depending on how many gardens the
 * company JSON lists. On start, a logged-in user skips the form and is routed from stored garden
 * or user JSON, and the screen finishes on GardenPickEvent.
 */
package vip.ylyw.crmapi.activities

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber
import com.ralbevex.webapi.exception.ApiException

import kotlinx.android.synthetic.main.activity_login.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.GardenPickEvent
import vip.ylyw.crmapi.events.LoginEvent
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.hideKeyboard
import vip.ylyw.crmapi.extensions.inputText
import vip.ylyw.crmapi.extensions.isLogin
import vip.ylyw.crmapi.extensions.isPickGarden
import vip.ylyw.crmapi.extensions.setUser
import vip.ylyw.crmapi.extensions.toast
import vip.ylyw.crmapi.extensions.toastWithGravity
import vip.ylyw.crmapi.extensions.userJson
import vip.ylyw.crmapi.utils.MD5Utils

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Already logged in: a previously chosen garden is reopened directly; otherwise routing
        // uses the stored user JSON with saveUserJson false, so nothing is re-saved and no toast
        // is shown.
        if (isLogin()) {
            if (isPickGarden()) {
                val jsonObject = JSON.parseObject(gardenJson())
                enterGarden(jsonObject, null)
            } else {
                pickGarden(JSON.parseObject(userJson()), false)
            }
        }

        //登录
        btnLogin?.onClick { onLogin() }

        //忘记密码
        tvForgotPassword?.onClick {
            startActivity<ForgotPasswordActivity>()
        }
        //忘记账号
        tvForgotAccount?.onClick {
            startActivity<ForgotAccountActivity>()
        }

        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isVisible: Boolean) {
                if (isVisible) {
                    // Scrolls to the view's bottom when the keyboard appears, so the lower fields
                    // and the login button stay reachable.
                    scrollView.scrollTo(0, scrollView.bottom)
                }
            }
        })

        // Prefills the account saved under "lastAccount" in onNext; on first use the default is
        // empty.
        val preferences = getSharedPreferences("ylyw_sp", Context.MODE_PRIVATE)
        val lastAccount = preferences.getString("lastAccount", "")
        etAccount?.setText(lastAccount, TextView.BufferType.NORMAL)
    }

    private fun onLogin() {
        hideKeyboard(etAccount)
        etPassword?.clearFocus()
        // The account uses isBlank and rejects whitespace only, but the password uses isEmpty, so
        // a password made of spaces passes.
        if (etAccount.inputText().isBlank()) {
            toast("请输入账号")
            return
        }
        if (etPassword.inputText().isEmpty()) {
            toast("请输入密码")
            return
        }
        // The button stays unclickable until onNext or onError runs, which blocks duplicate
        // submissions.
        btnLogin.isClickable = false
        ApiManager.webApi.requestWithAllData(ApiManager.apiService.login(etAccount.inputText(), MD5Utils.md5(etPassword.inputText())), object : ApiSubscriber<JsonResult>() {

            override fun onNext(user: JsonResult?) {
                btnLogin.isClickable = true
                Logger.json(user?.toJSONString())
                // The account is stored only after a successful response, so a failed attempt does
                // not replace the prefill.
                getSharedPreferences("ylyw_sp", MODE_PRIVATE).edit().run {
                    putString("lastAccount", etAccount.inputText())
                    apply()
                }
                val token = user?.getJSONObject("company")?.getString("token")
                // Both the token and the registration id must be non-empty. The setPushId call
                // ends in pickGarden on both success and error, so a push registration failure
                // does not block login.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(JPushInterface.getRegistrationID(applicationContext))) {
                    ApiManager.webApi.requestWithAllData(ApiManager.apiService.setPushId(JPushInterface.getRegistrationID(applicationContext), token), object : ApiSubscriber<JsonResult>() {
                        override fun onNext(result: JsonResult?) {
                            Logger.json(result?.toJSONString())
                            pickGarden(user?.getJSONObject("company"), true)
                        }

                        override fun onError(e: Throwable?) {
                            super.onError(e)
                            pickGarden(user?.getJSONObject("company"), true)
                        }
                    })
                } else {
                    pickGarden(user?.getJSONObject("company"), true)
                }
            }

            override fun onError(e: Throwable?) {
                btnLogin.isClickable = true
                // An ApiException message is shown centred, with a generic server-error text if
                // the message is null; other errors go to the base subscriber's handling.
                if (e is ApiException) {
                    toastWithGravity(e.message?:"服务器错误", gravity = Gravity.CENTER)
                } else {
                    super.onError(e)
                }
            }
        })
    }

    /**
     * Routes by the "garden" array. With 3 gardens the whole array goes to GardenPickerActivity,
     * with 1 that garden opens in GardenDetailActivity, and with none or a missing array it
     * returns false. On a fresh login (saveUserJson true), the JSON is stored and a LoginEvent is
     * posted before navigation, and an empty list shows a toast.
     */
    fun pickGarden(userJson: JSONObject?, saveUserJson: Boolean): Boolean {
        val jsonArray = userJson?.getJSONArray("garden")
        return if (jsonArray != null && jsonArray.size >= 1) {
            if (saveUserJson) {
                setUser(userJson.toJSONString())
                EventBus.getDefault().post(LoginEvent())
            }
            when {
                jsonArray.size > 1 -> startActivity<GardenPickerActivity>("garden" to jsonArray.toJSONString())
                else -> startActivity<GardenDetailActivity>("garden" to jsonArray.getJSONObject(0).toJSONString())
            }
            true
        } else {
            if (saveUserJson) {
                toast("您的账号未拥有园区")
            }
            false
        }
    }

    /**
     * Finishes login once a garden is picked, so going back from the garden screen does not return
     * to this form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPickGarden(gardenPickEvent: GardenPickEvent) {
        finish()
    }
}
