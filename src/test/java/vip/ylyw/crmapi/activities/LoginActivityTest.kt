/*
 * Robolectric tests of LoginActivity against the test CRM server. After login, the number of
 * gardens decides the next screen: one opens its detail, two open the picker, and none is refused.
 * A successful login stores the user, the last account and the push registration id. Opening the
 * screen while already logged in moves straight on.
 */
package vip.ylyw.crmapi.activities

import android.app.Activity
import android.view.View
import android.widget.EditText
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.extensions.isLogin
import vip.ylyw.crmapi.extensions.userJson

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Each call opens a new LoginActivity, so earlier attempts do not affect later ones.
     */
    private fun login(account: String, password: String = "123456") = open().apply {
        findViewById<EditText>(R.id.etAccount).setText(account)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * Waits for a started activity, then takes it off the queue, so the next call sees only later
     * starts.
     */
    private fun next(a: Activity): String? {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component?.className
    }

    /**
     * Reads the server's account record under the same lock the server uses for its data.
     */
    private fun account(name: String) = synchronized(TestApp.server.data) {
        TestApp.server.data.getJSONArray("accounts").map { it as JSONObject }.first { it["username"] == name }
    }

    @Test
    fun loginWithOneGardenOpensItsDetail() {
        val login = login("zhangsan")
        assertEquals(GardenDetailActivity::class.java.name, next(login))
        assertEquals("张三", JSON.parseObject(login.userJson()).getString("name"))
        assertEquals("zhangsan", login.getSharedPreferences("ylyw_sp", 0).getString("lastAccount", null))
        // The login sends the device's push registration id, which the server keeps on the
        // account.
        assertEquals(JPushInterface.getRegistrationID(login), account("zhangsan")["push_id"])
    }

    @Test
    fun refusesEmptyFieldsAndWrongPassword() {
        // An account of only a space is refused like an empty one.
        login(" ")
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast())
        login("zhangsan", "")
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        val login = login("zhangsan", "654321")
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isLogin())
    }

    @Test
    fun accountWithoutGardensIsRefusedAndTwoGardensOpenThePicker() {
        // With no gardens, login is refused and no user is stored.
        synchronized(TestApp.server.data) { account("zhangsan").getJSONArray("gardens").clear() }
        val login = login("zhangsan")
        waitFor { ShadowToast.getTextOfLatestToast() == "您的账号未拥有园区" }
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isLogin())
        // The account lisi has two gardens, so login opens the picker.
        assertEquals(GardenPickerActivity::class.java.name, next(login("lisi")))
    }

    @Test
    fun startWhileLoggedInJumpsOn() {
        // Logged in without a stored garden, the screen opens the picker. With a garden stored, it
        // opens MainActivity and finishes itself.
        TestApp.login("lisi", null)
        assertEquals(GardenPickerActivity::class.java.name, next(open()))
        TestApp.login("zhangsan")
        val login = open()
        assertEquals(MainActivity::class.java.name, next(login))
        waitFor { login.isFinishing }
    }
}
