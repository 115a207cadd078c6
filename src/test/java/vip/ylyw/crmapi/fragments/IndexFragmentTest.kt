/*
 * Tests the home tab of MainActivity: the date header, rotating schedules, menu cells, the search
 * bar and empty placeholders. start logs in and opens MainActivity with only the home tab. The
 * tests then wait for the RecyclerView's texts, because its content arrives asynchronously. tap
 * clicks a view and checks the WebActivity intent that results.
 */
package vip.ylyw.crmapi.fragments

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.alibaba.fastjson.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.Start.Companion.texts
import vip.ylyw.crmapi.TestApp
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.activities.MainActivity
import vip.ylyw.crmapi.activities.WebActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class IndexFragmentTest {
    private lateinit var main: MainActivity
    /**
     * The view is looked up again on every access, so it follows the views rebuilt after reattach.
     */
    private val rv get() = main.findViewById<RecyclerView>(R.id.rvMenu)

    private fun start() {
        TestApp.login("zhangsan")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("menus", """[{"name":"首页","page":"ylyw://tabbar/index"}]""")
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Checks that the newest started intent is a WebActivity with this URL and hide flag.
     * hideNavBar defaults to true.
     */
    private fun tap(view: View?, url: String, hideNavBar: Boolean = true): Intent {
        view!!.performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(listOf(WebActivity::class.java.name, url, hideNavBar),
            listOf(web.component?.className, web.getStringExtra("url"), web.getBooleanExtra("hide_nav_bar", false)))
        return web
    }

    @Test
    fun headerShowsTodayAndRotatesSchedules() {
        start()
        waitFor { texts(rv).contains("09:30 园区巡检") }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // seven-character string. For example, Tuesday is 3 and picks index 2.
        val week = "日一二三四五六"[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]
        assertEquals(listOf(SimpleDateFormat("yyyy-MM-dd").format(Date()), "星期$week"), texts(rv).take(2))
        val fragment = main.supportFragmentManager.fragments.first { it is IndexFragment } as IndexFragment
        // The header adapter must report no change while the fragment stays detached for 3.5
        // seconds, so rotation pauses off screen.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        var ticks = 0
        fragment.indexHeaderAdapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { ticks++ }
        })
        val detachedUntil = System.currentTimeMillis() + 3500
        waitFor { System.currentTimeMillis() > detachedUntil }
        assertEquals(0, ticks)
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // After reattach, the header has rotated to the second schedule while the menu stays in
        // place. The longer wait leaves time for that rotation.
        waitFor(15) { texts(rv).containsAll(listOf("14:00 客户回访", "访客登记")) }
        // Tapping today's schedule opens the detail page of the schedule now shown, s2.
        tap(rv.findViewById(R.id.llTodaySchedule), "http://crmh5.vendor.example/dist/index.html#/scheduleDetails?id=s2")
    }

    @Test
    fun menuSearchAndLookScheduleOpenPages() {
        start()
        waitFor { texts(rv).contains("访客登记") }
        // The last five rows are the section title and the four menu cells, in server order.
        assertEquals(listOf("常用功能", "报修", "访客登记", "通知公告", "数据统计"), texts(rv).takeLast(5))
        // Finds the child whose only text is the given name.
        val cell = { name: String -> (0 until rv.childCount).map(rv::getChildAt).first { texts(it) == listOf(name) } }
        // The repair cell opens with its nav bar shown and a title. The visitor cell opens with
        // the nav bar hidden and no title.
        assertEquals("报修", tap(cell("报修"), "http://h5.crm.example/dist/index.html#/repair", false).getStringExtra("nav_bar_title"))
        assertNull(tap(cell("访客登记"), "http://h5.crm.example/dist/index.html#/visitor").getStringExtra("nav_bar_title"))
        tap(rv.findViewById(R.id.llLookSchedule), "http://crmh5.vendor.example/dist/index.html#/date")
        tap(main.findViewById(R.id.clIndexSearch), "http://h5.crm.example/dist/index.html#/search")
    }

    @Test
    fun emptyServerShowsPlaceholders() {
        // Empty menus and schedules show placeholders, and tapping the empty schedule starts
        // nothing.
        synchronized(TestApp.server.data) {
            TestApp.server.data["homeMenu"] = JSONArray()
            TestApp.server.data["schedules"] = JSONArray()
        }
        start()
        waitFor { texts(rv).contains("暂无菜单") }
        assertEquals(listOf("今日无行程", "查看日程", "暂无菜单"), texts(rv).drop(2))
        rv.findViewById<View>(R.id.llTodaySchedule).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
