/*
 * Collects a new password twice, checks it on the device, then sends the MD5 hashes of both
 * entries with the "username", "tel" and "code" extras from the launching intent. The checks run
 * in order and stop at the first failure with a toast, so no request is made until every check
 * passes. When the call returns a result, a ResetPasswordEvent is posted on the default EventBus
 * and the screen closes.
 */
package vip.ylyw.crmapi.activities

import android.os.Bundle
import android.text.TextUtils

import com.ralbevex.webapi.core.ApiSubscriber

import kotlinx.android.synthetic.main.activity_reset_password.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk27.coroutines.onClick

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.ResetPasswordEvent
import vip.ylyw.crmapi.extensions.hideKeyboard
import vip.ylyw.crmapi.extensions.inputText
import vip.ylyw.crmapi.extensions.toast
import vip.ylyw.crmapi.utils.MD5Utils

class ResetPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_password)

        tvTitle?.text = "重置密码"

        btnReset?.onClick {
            resetPassword()
        }
    }

    /**
     * Focus is cleared from both fields first, so the keyboard is hidden for whichever field held
     * it before any message appears.
     */
    private fun resetPassword() {
        hideKeyboard(if (etPassword?.hasFocus()!!) {
            etPassword
        } else {
            etNewPassword
        })
        etPassword?.clearFocus()
        etNewPassword?.clearFocus()

        if (TextUtils.isEmpty(etPassword?.inputText())) {
            toast("请输入密码")
            return
        }

        if (TextUtils.isEmpty(etNewPassword?.inputText())) {
            toast("请再次输入密码")
            return
        }

        // Only the second field's length is checked; the equality test below makes the rule hold
        // for the first field too, so "12345" in both fields stops here.
        if (etNewPassword?.inputText()!!.length < 6) {
            toast("密码不能少于6位")
            return
        }

        // Kotlin's nullable equals lets this run even when the first field yields null; non-empty
        // inputs that differ, such as "123456" and "1234567", stop here.
        if (!etPassword?.inputText().equals(etNewPassword.inputText())) {
            toast("两次密码输入不一致")
            return
        }

        request(ApiManager.apiService.resetPassword(intent?.getStringExtra("username"),
                MD5Utils.md5(etPassword?.inputText()),
                MD5Utils.md5(etNewPassword?.inputText()),
                intent?.getStringExtra("tel"), intent?.getStringExtra("code")), object : ApiSubscriber<JsonResult>() {
            // Runs only when the call emits a result; the event tells EventBus subscribers of the
            // reset before finish() closes this screen.
            override fun onNext(t: JsonResult) {
                toast("密码重置成功")
                EventBus.getDefault().post(ResetPasswordEvent())
                finish()
            }
        }, btnReset)
    }
}
