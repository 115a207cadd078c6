/*
 * Robolectric tests of the account-recovery form against the test CRM server. A complete
 * submission must reach the server's accountRequests and close the screen with a success toast.
 * Incomplete input must be refused, one message per missing or bad field, in field order.
 */
package vip.ylyw.crmapi.activities

import android.view.View
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp.Companion.server
import vip.ylyw.crmapi.TestApp.Companion.waitFor

@RunWith(RobolectricTestRunner::class)
class ForgotAccountActivityTest {
    private val a by lazy { Robolectric.buildActivity(ForgotAccountActivity::class.java).setup().get() }

    private fun submit(vararg t: String) {
        // zip stops at the shorter list, so fields beyond the given texts keep whatever text they
        // already hold.
        listOf(R.id.etGarden, R.id.etPhone, R.id.etName, R.id.etRemark).zip(t).forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
        a.findViewById<View>(R.id.btnSubmit).performClick()
    }

    @Test
    fun submissionReachesServerAndCloses() {
        submit("阳光花园", "13800000001", "张三", "忘了")
        // The request answers on another thread, so the main looper is run until the activity
        // finishes.
        waitFor { a.isFinishing }
        assertEquals("提交成功", toast())
        assertEquals(mapOf("garden_name" to "阳光花园", "tel" to "13800000001", "name" to "张三", "remark" to "忘了"), server.accountRequests.single())
    }

    @Test
    fun refusesInOrder() {
        // Each case fills only the leading fields. A 10-digit number fails the phone check, since
        // a valid one needs 11 digits starting with 1.
        for ((t, msg) in listOf(arrayOf("", "x") to "请输入园区名称", arrayOf("阳光花园", "") to "请输入手机号",
                arrayOf("阳光花园", "1380000000") to "请输入正确的手机号", arrayOf("阳光花园", "13800000001", "") to "请输入姓名")) {
            submit(*t)
            assertEquals(msg, toast())
        }
        // None of the refusals may close the screen.
        assertFalse(a.isFinishing)
    }
}
