/*
 * Runs a two-step password recovery: sendCode() checks the account and phone fields and asks the
 * server for an SMS code, and next() checks the same fields plus the code before calling forget.
 * Both calls go through the inherited request() helper with an ApiSubscriber whose onNext holds
 * the success path. After a code is sent, a 60-second SecondCountDownTimer locks the get-code
 * button and updates its label. A successful forget call opens ResetPasswordActivity with the
 * entered values. A posted ResetPasswordEvent then closes this screen.
 */
package vip.ylyw.crmapi.activities

import android.os.Bundle
import android.text.TextUtils
import com.ralbevex.webapi.core.ApiSubscriber
import kotlinx.android.synthetic.main.activity_forgot_password.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.ResetPasswordEvent
import vip.ylyw.crmapi.extensions.inputText
import vip.ylyw.crmapi.extensions.isPhoneNumber
import vip.ylyw.crmapi.extensions.toast
import vip.ylyw.crmapi.utils.SecondCountDownTimer

class ForgotPasswordActivity : BaseActivity() {

    /**
     * Null until a code send succeeds; held as a field so onDestroy can cancel a countdown that is
     * still running.
     */
    var countDownTimer: SecondCountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        tvTitle?.text = "忘记密码"
        tvGetCode?.onClick { sendCode() }
        btnNext?.onClick { next() }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no later tick or finish callback writes to tvGetCode
        // after the screen is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun sendCode() {
        if (TextUtils.isEmpty(etAccount?.inputText())) {
            toast("请输入账号")
            return
        }
        if (TextUtils.isEmpty(etPhone?.inputText())) {
            toast("请输入手机号码")
            return
        }
        if (!etPhone?.inputText()?.isPhoneNumber()!!) {
            toast("请输入正确的手机号码")
            return
        }
        val flowable = ApiManager.apiService.sendSmsCode(etAccount.inputText(), etPhone?.inputText())
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                toast("验证码已发送")
                // Stays disabled for the whole countdown, so the user cannot request another code
                // until onFinish turns it back on.
                tvGetCode?.isEnabled = false
                // Counts down from 60 seconds and shows each remaining value as e.g. "42s后重新获取".
                // Both callbacks update the view through runOnUiThread, so they work even if the
                // timer calls them off the main thread.
                countDownTimer = SecondCountDownTimer(
                    60,
                    object : SecondCountDownTimer.OnTickListener {
                        override fun onTick(seconds: Int) {
                            runOnUiThread { tvGetCode?.text = "${seconds}s后重新获取" }
                        }

                        override fun onFinish() {
                            runOnUiThread {
                                tvGetCode.isEnabled = true
                                tvGetCode.text = "获取验证码"
                            }
                        }

                    })
                countDownTimer?.start()
            }
        }, tvGetCode)
    }

    private fun next() {
        if (TextUtils.isEmpty(etAccount?.inputText())) {
            toast("请输入账号")
            return
        }
        if (TextUtils.isEmpty(etPhone?.inputText())) {
            toast("请输入手机号码")
            return
        }
        if (!etPhone?.inputText()?.isPhoneNumber()!!) {
            toast("请输入正确的手机号码")
            return
        }
        if (TextUtils.isEmpty(etCode?.inputText())) {
            toast("请输入验证码")
            return
        }
        val flowable = ApiManager.apiService.forget(
            etAccount.inputText(),
            etPhone?.inputText(),
            etCode?.inputText()
        )
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                // The three fields are read again when the response arrives, not when the request
                // was sent, so the extras hold whatever the fields contain at that moment.
                startActivity<ResetPasswordActivity>(
                    "username" to etAccount?.inputText(),
                    "tel" to etPhone?.inputText(),
                    "code" to etCode?.inputText()
                )
            }
        }, btnNext)
    }

    /**
     * Runs on the main thread when a ResetPasswordEvent is posted and closes this screen, so
     * finishing the reset does not return the user here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResetPassword(event: ResetPasswordEvent) {
        this.finish()
    }
}
