/*
 * Calls JPushReceiver's callbacks directly with messages whose JSON extra holds a url, then checks
 * three things: the push id on the test server's first account, the next activity Robolectric
 * recorded as started, and the events posted on the default EventBus. Caught joins that bus each
 * time a test instance is built.
 */
package vip.ylyw.crmapi.push

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import org.greenrobot.eventbus.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.*
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.activities.*
import vip.ylyw.crmapi.events.*
import vip.ylyw.crmapi.extensions.isLogin

/**
 * Records NewMessageEvent and LoginInvalidEvent instances in arrival order, so a test can assert
 * on exactly what was posted.
 */
class Caught {
    val events = mutableListOf<Any>()
    @Subscribe fun onNewMessage(e: NewMessageEvent) { events += e }
    @Subscribe fun onLoginInvalid(e: LoginInvalidEvent) { events += e }
}

@RunWith(RobolectricTestRunner::class)
class JPushReceiverTest {
    private val app = App.app!!
    private val caught = Caught().also { EventBus.getDefault().register(it) }
    private fun pushId() = TestApp.server.data.getJSONArray("accounts").getJSONObject(0).getString("push_id")
    private fun opened(url: String) = JPushReceiver().onNotifyMessageOpened(app, NotificationMessage().apply { notificationExtras = """{"url":"$url"}""" })
    private fun message(url: String) = JPushReceiver().onMessage(app, CustomMessage().apply { extra = """{"url":"$url"}""" })
    private fun started() = shadowOf(app).nextStartedActivity.route()

    @Test
    fun registersPushIdAndOpensNotifiedTab() {
        TestApp.login("zhangsan")
        JPushReceiver().onRegister(app, "reg-1")
        // Waits until the server's first account holds the new registration id before opening the
        // notification.
        waitFor { pushId() == "reg-1" }
        opened("ylyw://tabbar/message")
        assertEquals(listOf("MainActivity", "ylyw://tabbar/message", true), started())
    }

    @Test
    fun registersWithTokenOnlyAndLogsOut() {
        JPushReceiver().onRegister(app, "reg-0")
        TestApp.login("zhangsan")
        JPushReceiver().onRegister(app, "reg-1")
        waitFor { pushId() == "reg-1" }
        assertEquals(emptyList<Any>(), caught.events)
        opened("ylyw://app/login")
        // Opening the login link ends the session: the server's push id is cleared and a
        // LoginActivity is started.
        waitFor { pushId() == "" }
        assertFalse(app.isLogin())
        assertEquals("LoginActivity", started()[0])
    }

    @Test
    fun customMessageAnnouncesAndRoutes() {
        message("http://h5.crm.example/m/1")
        assertTrue(caught.events.single() is NewMessageEvent)
        assertEquals(listOf("WebActivity", "http://h5.crm.example/m/1", true), started())
        // Once a MainActivity is built, the same kind of message gives false as the route's third
        // element.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        message("http://h5.crm.example/m/2")
        assertEquals(listOf("WebActivity", "http://h5.crm.example/m/2", false), started())
    }
}
