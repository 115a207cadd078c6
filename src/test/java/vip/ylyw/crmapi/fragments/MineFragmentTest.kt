/*
 * Tests the mine tab: the profile shown for two accounts, opening settings, logging out, and
 * offering a garden switch. start logs in, opens MainActivity with only the mine tab, waits for
 * the phone number, and checks the avatar URI and the gender flag drawable before returning the
 * activity. Started intents are then read through Robolectric's shadow.
 */
package vip.ylyw.crmapi.fragments

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.Start.Companion.texts
import vip.ylyw.crmapi.TestApp
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.activities.GardenPickerActivity
import vip.ylyw.crmapi.activities.LoginActivity
import vip.ylyw.crmapi.activities.MainActivity
import vip.ylyw.crmapi.activities.SettingsActivity
import vip.ylyw.crmapi.extensions.userJson

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    /**
     * Built once per test instance, with only the mine tab as its menu.
     */
    private val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra("menus", """[{"name":"我的","page":"ylyw://tabbar/mine"}]""")

    private fun start(user: String, avatar: String, gender: Int): MainActivity {
        TestApp.login(user)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { main.findViewById<TextView>(R.id.tvPhone).text.isNotEmpty() }
        // The avatar URI is matched inside the drawee controller's toString text.
        assertTrue(main.findViewById<SimpleDraweeView>(R.id.ivAvatar).controller.toString().contains("uri=$avatar,"))
        // The gender flag is compared by the resource id its drawable was created from.
        assertEquals(gender, shadowOf(main.findViewById<ImageView>(R.id.ivGender).drawable).createdFromResId)
        return main
    }

    private fun opened(main: MainActivity) = shadowOf(main).nextStartedActivity

    @Test
    fun profileSettingsAndLogout() {
        // fluentPut sets push_id on the first account and returns that account, which is kept so
        // the test can see logout clear the value.
        val account = TestApp.server.data.getJSONArray("accounts").getJSONObject(0).fluentPut("push_id", "reg1")
        val main = start("zhangsan", "res:/${R.drawable.ic_avatar_man}", R.drawable.ic_man_flag)
        assertEquals(listOf("个人主页", "张三", "13800000001", "阳光花园", "退出登录", "我的"), texts(main))
        main.findViewById<View>(R.id.ivSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, opened(main).component?.className)
        // Logout asks for confirmation. Accepting empties the user cache and opens login, and the
        // server's push id is cleared afterwards.
        main.findViewById<View>(R.id.llLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAccept).performClick()
        assertEquals("{}", main.userJson())
        assertEquals(LoginActivity::class.java.name, opened(main).component?.className)
        waitFor { synchronized(TestApp.server.data) { account["push_id"] == "" } }
    }

    @Test
    fun twoGardensOfferSwitching() {
        TestApp.login("lisi")
        // A throwaway MainActivity is built, paused, stopped and destroyed while the server data
        // lock is held, before the real start.
        synchronized(TestApp.server.data) { Robolectric.buildActivity(MainActivity::class.java, intent).setup().pause().stop().destroy() }
        val main = start("lisi", "http://img.crm.example/avatar/lisi.jpg", R.drawable.ic_woman_flag)
        val switch = main.findViewById<View>(R.id.llSwitchGarden)
        // The switch row appears only after loading, so the test waits for it.
        waitFor { switch.visibility == View.VISIBLE }
        assertEquals(listOf("李四", "13900000002", "翠湖园区", "切换园区"), texts(main).subList(1, 5))
        switch.performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val picker = opened(main)
        assertEquals(GardenPickerActivity::class.java.name, picker.component?.className)
        // The picker receives the ids of both gardens, 2 and 3, the current garden 2, and the
        // switch label as its welcome text.
        assertEquals(listOf("2", "3"), JSON.parseArray(picker.getStringExtra("garden")).map { (it as Map<*, *>)["garden_id"] })
        assertEquals("2" to "切换园区", picker.getStringExtra("currentGardenId") to picker.getStringExtra("welcome"))
    }
}
