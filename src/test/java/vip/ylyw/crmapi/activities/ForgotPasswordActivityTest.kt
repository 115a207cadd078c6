/*
 * Robolectric tests of the forgot-password screen. One test sends a code, drives the 60-second
 * countdown with the main looper's clock, then submits the code the server stored and expects
 * ResetPasswordActivity with the account, phone and code as extras. The other checks that both
 * buttons refuse bad input in the same order, and that the server's errors arrive as toasts.
 */
package vip.ylyw.crmapi.activities

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp.Companion.server
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {
    private val tel = "13800000001"
    private val a by lazy { Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get() }

    /**
     * Texts fill account, phone and code in that order; with fewer texts, the later fields keep
     * their earlier content.
     */
    private fun tap(id: Int, vararg t: String) {
        listOf(R.id.etAccount, R.id.etPhone, R.id.etCode).zip(t).forEach { (f, s) -> a.findViewById<EditText>(f).setText(s) }
        a.findViewById<View>(id).performClick()
    }

    @Test
    fun codeCountsDownThenNextOpensReset() {
        val get = a.findViewById<TextView>(R.id.tvGetCode)
        tap(R.id.tvGetCode, "zhangsan", tel)
        // The code request answers on another thread, so the test waits for the success toast
        // before checking the countdown.
        waitFor { toast() == "验证码已发送" }
        assertFalse(get.isEnabled)
        // idleFor advances the main looper's clock. One second in, the label reads 59s; after 60
        // more, the button is reset and enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59s后重新获取", get.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("获取验证码", get.text.toString())
        assertTrue(get.isEnabled)
        // The code the server generated is looked up by phone number, so the next step submits
        // exactly what was sent.
        val code = server.smsCodes[tel]!!
        tap(R.id.btnNext, "zhangsan", tel, code)
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, i.component?.className)
        assertEquals(listOf("zhangsan", tel, code), listOf("username", "tel", "code").map { i.getStringExtra(it) })
    }

    @Test
    fun refusesInOrderAndShowsServerErrors() {
        // Both buttons run the same account and phone checks in the same order.
        for (id in listOf(R.id.tvGetCode, R.id.btnNext)) {
            for ((t, msg) in listOf(arrayOf("") to "请输入账号", arrayOf("zhangsan", "") to "请输入手机号码",
                    arrayOf("zhangsan", "1380000000") to "请输入正确的手机号码")) {
                tap(id, *t)
                assertEquals(msg, toast())
            }
        }
        // Only the next button needs a code, so an empty code is refused there.
        tap(R.id.btnNext, "zhangsan", tel, "")
        assertEquals("请输入验证码", toast())
        // A phone that does not match the account is refused by the server: no code is stored, and
        // the button stays enabled because no countdown starts.
        tap(R.id.tvGetCode, "zhangsan", "13900000002")
        waitFor { toast() == "账号与手机号不匹配" }
        assertTrue(server.smsCodes.isEmpty() && a.findViewById<View>(R.id.tvGetCode).isEnabled)
        // Planting a code makes the server's check compare against a known value, so "000000" is
        // rejected and no screen starts.
        server.smsCodes[tel] = "123456"
        tap(R.id.btnNext, "zhangsan", tel, "000000")
        waitFor { toast() == "验证码错误" }
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
