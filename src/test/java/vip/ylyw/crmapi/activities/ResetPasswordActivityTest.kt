/*
 * Robolectric tests of ResetPasswordActivity, started with the username, phone and code extras. A
 * valid reset must toast success, close itself and the forgot-password screen, and make the new
 * password work for login. Bad input must be refused in order, and a code the server does not hold
 * must keep the screen open.
 */
package vip.ylyw.crmapi.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import vip.ylyw.crmapi.App.Companion.app
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp.Companion.server
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.utils.MD5Utils

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {
    private fun start() = Robolectric.buildActivity(ResetPasswordActivity::class.java, Intent(app, ResetPasswordActivity::class.java)
        .putExtra("username", "zhangsan").putExtra("tel", "13800000001").putExtra("code", "123456")).setup().get()

    private fun ResetPasswordActivity.submit(p: String, again: String) {
        findViewById<EditText>(R.id.etPassword).setText(p)
        findViewById<EditText>(R.id.etNewPassword).setText(again)
        findViewById<View>(R.id.btnReset).performClick()
    }

    @Test
    fun resetClosesForgotAndNewPasswordLogsIn() {
        // Planting the code that the extras carry makes the server accept the reset.
        server.smsCodes["13800000001"] = "123456"
        // The forgot-password screen is opened first so the test can see the reset close it.
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        val a = start()
        a.submit("654321", "654321")
        waitFor { a.isFinishing }
        assertEquals("密码重置成功", toast())
        assertTrue(forgot.isFinishing)
        // Logging in with the new password through the API shows that the server changed it.
        assertTrue(ApiManager.apiService.login("zhangsan", MD5Utils.md5("654321")).blockingFirst().isSuccess)
    }

    @Test
    fun refusesBadInputAndWrongCode() {
        val a = start()
        // The checks run in this order: password, repeat, a length of at least 6 (so 5 characters
        // fail), then a match between the two.
        for ((p, q, msg) in listOf(Triple("", "", "请输入密码"), Triple("123456", "", "请再次输入密码"),
                Triple("12345", "12345", "密码不能少于6位"), Triple("123456", "1234567", "两次密码输入不一致"))) {
            a.submit(p, q)
            assertEquals(msg, toast())
        }
        // This test plants no code, so the server rejects the reset and the screen stays open.
        a.submit("654321", "654321")
        waitFor { toast() == "验证码错误" }
        assertFalse(a.isFinishing)
    }
}
