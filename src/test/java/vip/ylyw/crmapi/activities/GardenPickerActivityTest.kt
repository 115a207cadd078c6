/*
 * Robolectric tests of choosing and entering a garden. The picker receives the logged-in user's
 * gardens and marks the current one. Clicking a row starts GardenDetailActivity, and its enter
 * button fetches the menus, stores the garden, starts MainActivity with the server's rootPages as
 * "menus", and finishes the login and picker screens. With an empty menu list, entering toasts and
 * stays.
 */
package vip.ylyw.crmapi.activities

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import vip.ylyw.crmapi.App.Companion.app
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp
import vip.ylyw.crmapi.TestApp.Companion.server
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.extensions.gardenJson

@RunWith(RobolectricTestRunner::class)
class GardenPickerActivityTest {
    /**
     * Builds the detail screen from the given intent and presses enter at once.
     */
    private fun enter(i: Intent) = Robolectric.buildActivity(GardenDetailActivity::class.java, i).setup().get()
        .apply { findViewById<View>(R.id.btnEnter).performClick() }

    @Test
    fun pickedGardenIsEnteredAndClosesLoginAndPicker() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A null gardenIndex stores the user without choosing a garden, as when the picker is
        // still pending.
        val gardens = TestApp.login("lisi", null).getJSONArray("garden")
        // currentGardenId decides which row shows the current marker, and hideReturn hides the
        // return arrow.
        val picker = Robolectric.buildActivity(GardenPickerActivity::class.java, Intent(app, GardenPickerActivity::class.java)
            .putExtra("garden", gardens.toJSONString()).putExtra("currentGardenId", "3").putExtra("hideReturn", true)).setup().get()
        assertEquals("欢迎登录", picker.findViewById<TextView>(R.id.tvWelcome).text.toString())
        assertEquals(View.GONE, picker.findViewById<View>(R.id.ivReturn).visibility)
        val rv = picker.findViewById<RecyclerView>(R.id.rvGarden)
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("翠湖园区", "滨江科技园"), rows.map { it.findViewById<TextView>(R.id.tvGardenName).text.toString() })
        // Only the second row is marked, since only that garden matches currentGardenId.
        assertEquals(listOf(View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.ivCurrent).visibility })
        rows[0].performClick()
        val detail = shadowOf(picker).nextStartedActivity
        assertEquals(GardenDetailActivity::class.java.name, detail.component?.className)
        // The intent the picker started carries the clicked garden into the detail screen.
        val a = enter(detail)
        assertEquals("翠湖园区", a.findViewById<TextView>(R.id.tvGardenName).text.toString())
        assertEquals("翠湖园区，临湖而建。", a.findViewById<TextView>(R.id.tvGardenDesc).text.toString().trim())
        // Entering waits for the server's menus on another thread, so the test runs the looper
        // until the screen finishes.
        waitFor { a.isFinishing }
        val main = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(server.data["rootPages"], JSON.parseArray(main.getStringExtra("menus")))
        assertEquals(gardens[0], JSON.parseObject(app!!.gardenJson()))
        // Entering a garden finishes both the login screen and the picker opened before it.
        assertTrue(login.isFinishing && picker.isFinishing)
    }

    @Test
    fun enterWithEmptyMenuToastsAndStays() {
        val garden = TestApp.login("zhangsan", null).getJSONArray("garden").getString(0)
        // The lock on server.data keeps the server's threads from reading rootPages while it is
        // cleared.
        synchronized(server.data) { server.data.getJSONArray("rootPages").clear() }
        val a = enter(Intent(app, GardenDetailActivity::class.java).putExtra("garden", garden))
        waitFor { toast() == "无可用导航菜单" }
        assertNull(shadowOf(a).nextStartedActivity)
        // Without menus, no MainActivity starts and the detail screen stays open.
        assertFalse(a.isFinishing)
    }
}
