/*
 * Runs each Cordova plugin through the simulated page bridge: cache, event, nav bar, router, toast
 * and user. A CordovaFragment is hosted in a plain FragmentActivity, and the plugins' effects are
 * checked on that activity, its views, its started intents and the app cache.
 */
package vip.ylyw.crmapi.cordova

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import vip.ylyw.crmapi.*
import vip.ylyw.crmapi.activities.*
import vip.ylyw.crmapi.extensions.*
import vip.ylyw.crmapi.fragments.*
import vip.ylyw.crmapi.views.dialog.ErrorDialog

@RunWith(RobolectricTestRunner::class)
class CordovaPluginsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own fragment, hosted
     * activity and opened bridge.
     */
    private val tab = CordovaFragment()
    private val page = CordovaPage(tab.host())
    private val activity = tab.requireActivity()

    @Test
    fun cachePluginUsesAppCache() {
        page.exec("CachePlugin", "save_data", """[{"key":"k","value":"报修单"}]""")
        assertEquals("报修单", activity.getCache("k"))
        // data_state returns the stored value as a string message, which ends with an "s" marker
        // followed by the value.
        assertTrue(page.exec("CachePlugin", "data_state", """[{"key":"k"}]""").endsWith("s报修单"))
        page.exec("CachePlugin", "delete_data", """[{"key":"k"}]""")
        assertNull(activity.getCache("k"))
    }

    @Test
    fun eventPluginFiresRegisteredEventsOnly() {
        // Sending before registering and after removing fires nothing. Only the send between
        // register and remove returns the refresh action.
        val fired = listOf("send_event", "register_event", "send_event", "remove_event", "send_event")
                .map { page.exec("EventPlugin", it, """[{"event_name":"refresh"}]""").contains("""{"action":"refresh"}""") }
        assertEquals(listOf(false, false, true, false, false), fired)
        // Each of these actions, called without an event_name, answers with the same error string.
        for (action in listOf("send_event", "register_event", "remove_event"))
            assertTrue(page.exec("EventPlugin", action, "[{}]").endsWith("snot have a event_name!"))
    }

    @Test
    fun navBarPluginStylesToolbar() {
        // One call applies every style: hiding back leaves only the title as toolbar text. A later
        // call that carries only hide_nav_bar hides the whole toolbar.
        page.exec("NavBarPlugin", "navbar", """[{"hide_back":true,"nav_bar_title":"报修","nav_bar_color":"#ff0000","nav_bar_title_color":"#0000ff"}]""")
        val toolbar = tab.requireView().findViewById<View>(R.id.toolbar)
        assertEquals(listOf("报修"), Start.texts(toolbar))
        assertEquals(Color.BLUE to Color.RED, toolbar.findViewById<TextView>(R.id.tvTitle).currentTextColor to toolbar.color())
        page.exec("NavBarPlugin", "navbar", """[{"hide_nav_bar":true}]""")
        assertEquals(View.GONE, toolbar.visibility)
    }

    @Test
    fun routerPluginOpensPages() {
        page.exec("RouterPlugin", "route", """[{"page":"http://h5.crm.example/r","hide_nav_bar":true,"nav_bar_title":"报修"}]""")
        page.exec("RouterPlugin", "route", """[{"page":"file:///b.html"}]""")
        // The route with finish:true also finishes the host activity.
        page.exec("RouterPlugin", "route", """[{"page":"ylyw://tabbar/message","finish":true}]""")
        assertTrue(activity.isFinishing)
        // Intents come back newest first, so the three routes destructure in reverse order of
        // issue.
        val (tabbar, file, http) = List(3) { shadowOf(activity).nextStartedActivity }
        // Only the tab bar route sets the new-task flag.
        assertEquals(listOf("MainActivity", "ylyw://tabbar/message", true), tabbar.route())
        assertEquals(listOf("WebActivity", "file:///b.html", false), file.route())
        assertEquals(listOf("WebActivity", "http://h5.crm.example/r", false), http.route())
        // Nav bar options on the route are copied into the WebActivity's extras.
        assertEquals("报修" to true, http.getStringExtra("nav_bar_title") to http.getBooleanExtra("hide_nav_bar", false))
    }

    @Test
    fun routerPluginLogsOutAndFinishes() {
        TestApp.login("zhangsan")
        // Routing to the login page logs the user out and starts LoginActivity.
        page.exec("RouterPlugin", "route", """[{"page":"ylyw://app/login"}]""")
        assertFalse(activity.isLogin())
        assertEquals("LoginActivity", shadowOf(activity).nextStartedActivity.route()[0])
        // The finish action finishes the host activity.
        page.exec("RouterPlugin", "finish")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toastPluginShowsToastOrError() {
        page.exec("ToastPlugin", "toast", """["已保存"]""")
        page.exec("ToastPlugin", "error", """["提交失败"]""")
        // The toast action shows a toast, while the error action shows an ErrorDialog with the
        // text in tvError.
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("提交失败", (ShadowDialog.getLatestDialog() as ErrorDialog).findViewById<TextView>(R.id.tvError).text.toString())
    }

    @Test
    fun userPluginGivesAndSavesUser() {
        val token = TestApp.login("zhangsan").getString("token")
        // The user_state result is parsed from the text after " s". It reports the login token and
        // garden id 1.
        val state = JSON.parseObject(page.exec("UserPlugin", "user_state").substringAfter(" s"))
        assertEquals(token to "1", state.getString("user_token") to state.getString("user_garden_id"))
        // save_user replaces the cached user JSON, checked here through its token.
        page.exec("UserPlugin", "save_user", """[{"username":"lisi","token":"t2"}]""")
        assertEquals("t2", JSON.parseObject(activity.userJson()).getString("token"))
    }
}
