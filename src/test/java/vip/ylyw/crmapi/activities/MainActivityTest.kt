/*
 * Robolectric tests of MainActivity built from the server's rootPages after login. They check that
 * a tab click selects its page, that the report page is a CordovaFragment with its url, title and
 * no back button, and that badges show and hide. They also check that the tabbar extra, a new
 * intent and RouterEvent select tabs, and that an http route opens WebActivity only if no earlier
 * subscriber took it.
 */
package vip.ylyw.crmapi.activities

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import org.greenrobot.eventbus.EventBus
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
import vip.ylyw.crmapi.events.RouterEvent
import vip.ylyw.crmapi.events.SetBadgeEvent
import vip.ylyw.crmapi.fragments.CordovaFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Logs in with the first garden, then passes the server's rootPages as "menus" so the tabs
     * match the server data.
     */
    private fun start(tabbar: String? = null) = TestApp.login("zhangsan").let {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tabbar", tabbar)
            .putExtra("menus", TestApp.server.data.getJSONArray("rootPages").toJSONString())
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun tabsSwitchPagesAndShowBadges() {
        val main = start().get()
        val tabs = main.findViewById<ViewGroup>(R.id.llTabBar)
        // The badge count arrives from the server later, so the test waits until its "3" appears
        // after the message tab's label.
        waitFor { texts(tabs) == listOf("首页", "消息", "3", "报表", "我的") }
        tabs.getChildAt(2).performClick()
        assertEquals(2, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // Only one CordovaFragment exists, because the other three tabs use native fragments.
        val report = main.supportFragmentManager.fragments.filterIsInstance<CordovaFragment>().single().arguments!!
        assertEquals(listOf("http://h5.crm.example/dist/index.html#/report", "报表", true),
            listOf(report.getString("url"), report.getString("nav_bar_title"), report.getBoolean("hide_back")))
        // A count of 0 hides the badge again.
        EventBus.getDefault().post(SetBadgeEvent("ylyw://tabbar/message", 0))
        assertEquals(listOf("首页", "消息", "报表", "我的"), texts(tabs))
    }

    @Test
    fun tabbarExtraAndRouterSelectTabs() {
        // The extra names the mine page, the fourth menu, so the pager starts at index 3.
        val controller = start("ylyw://tabbar/mine")
        val main = controller.get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.currentItem)
        // newIntent goes through onNewIntent, which selects the message tab at index 1.
        controller.newIntent(Intent().putExtra("tabbar", "ylyw://tabbar/message"))
        assertEquals(1, pager.currentItem)
        val toIndex = RouterEvent("ylyw://tabbar/index", false)
        EventBus.getDefault().post(toIndex)
        // MainActivity selects the tab and marks the event invoked.
        assertEquals(0 to true, pager.currentItem to toIndex.invoked)
        // An event already marked invoked is skipped, so no activity starts.
        EventBus.getDefault().post(RouterEvent("http://h5.crm.example/x", true))
        assertNull(shadowOf(main).nextStartedActivity)
        EventBus.getDefault().post(RouterEvent("http://h5.crm.example/x", false))
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals("http://h5.crm.example/x", web.getStringExtra("url"))
    }
}
