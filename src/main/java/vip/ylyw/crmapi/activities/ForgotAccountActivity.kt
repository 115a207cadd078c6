/*
 * Lets a user ask for account recovery by submitting a garden name, phone number, name and
 * optional remark. submit checks the fields in order and stops at the first failure with a toast.
 * The phone format is checked only after the field is found non-empty. The request goes through
 * BaseActivity.request, which disables the submit button until the call ends. A successful
 * response shows a confirmation toast and closes the screen. While the keyboard is open, the
 * scroll view is moved toward its end so the lower fields stay reachable.
 */
package vip.ylyw.crmapi.activities

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import com.ralbevex.webapi.core.ApiSubscriber

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.jetbrains.anko.sdk27.coroutines.onClick

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.extensions.inputText
import vip.ylyw.crmapi.extensions.isPhoneNumber
import vip.ylyw.crmapi.extensions.toast

class ForgotAccountActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_account)

        findViewById<TextView>(R.id.tvTitle)?.text = "忘记账号"
        findViewById<Button>(R.id.btnSubmit)?.onClick {
            submit()
        }

        // The listener gets true when the keyboard opens; the y passed is the view's own bottom
        // edge, which ScrollView clamps to its scroll range.
        KeyboardVisibilityEvent.setEventListener(this, KeyboardVisibilityEventListener {
            if (it) {
                findViewById<ScrollView>(R.id.scrollView).apply {
                    scrollTo(0, bottom)
                }
            }
        })
    }

    private fun submit() {
        // The checks run in order: garden, phone present, phone format, name. The remark field is
        // never checked and may be empty.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etGarden)?.inputText())) {
            toast("请输入园区名称")
            return
        }
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etPhone).inputText())) {
            toast("请输入手机号")
            return
        }
        if (!findViewById<EditText>(R.id.etPhone).inputText().isPhoneNumber()) {
            toast("请输入正确的手机号")
            return
        }
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etName)?.inputText())) {
            toast("请输入姓名")
            return
        }

        // All values are read again from the views at submit time rather than cached from
        // validation.
        val flowable = ApiManager.apiService.forgotAccount(findViewById<EditText>(R.id.etGarden)?.inputText(),
                findViewById<EditText>(R.id.etPhone)?.inputText(),
                findViewById<EditText>(R.id.etName)?.inputText(),
                findViewById<EditText>(R.id.etRemark)?.inputText())
        // Only onNext is overridden, so errors get ApiSubscriber's default handling through
        // BaseActivity's wrapper. The button is re-enabled after both success and error.
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(result: JsonResult?) {
                toast("提交成功")
                finish()
            }
        }, findViewById<Button>(R.id.btnSubmit))
    }
}
