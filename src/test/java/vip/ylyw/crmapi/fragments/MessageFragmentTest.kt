/*
 * Tests the message tab: the unread count and badge, opening and marking messages read, schedule
 * sync, paging, refresh, new-message events and marking all read. start logs in, opens
 * MainActivity with only the message tab, and waits until the badge shows 3 and message 113 is
 * listed. The checks read the adapter's data and the server's shared message list, which message()
 * reads under lock.
 */
package vip.ylyw.crmapi.fragments

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.Start.Companion.texts
import vip.ylyw.crmapi.TestApp
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.activities.MainActivity
import vip.ylyw.crmapi.adapters.MessageAdapter
import vip.ylyw.crmapi.events.NewMessageEvent
import vip.ylyw.crmapi.events.SetBadgeEvent

@RunWith(RobolectricTestRunner::class)
class MessageFragmentTest {
    private val data = TestApp.server.data
    /**
     * Finds a message by id in the list stored under key "1".
     */
    private fun message(id: String) = synchronized(data) { data.getJSONObject("messages").getJSONArray("1").map { it as JSONObject }.first { it["id"] == id } }
    private lateinit var main: MainActivity
    private val rv get() = main.findViewById<RecyclerView>(R.id.rvMessage)
    /**
     * Message ids in adapter order.
     */
    private val ids get() = (rv.adapter as MessageAdapter).data.map { it["id"] }
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun start() {
        TestApp.login("zhangsan")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("menus", """[{"name":"消息","page":"ylyw://tabbar/message"}]""")
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { text(R.id.tvBadge) == "3" && texts(rv).contains("报修单 113 状态更新") }
    }

    @Test
    fun unreadCountAndTapMarksReadAndOpens() {
        // Blanking repair_type on message 111, the third row, hides that row's status label.
        message("111")["repair_type"] = ""
        start()
        assertEquals(View.INVISIBLE, rv.getChildAt(2).findViewById<View>(R.id.tvMessageStatus).visibility)
        assertEquals("（3）", text(R.id.tvMessageNum))
        // The first page holds ten messages, newest id first.
        assertEquals((113 downTo 104).map { "$it" }, ids)
        rv.getChildAt(0).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals("http://h5.crm.example/dist/index.html#/repairDetails?id=113" to true,
            web.getStringExtra("url") to web.getBooleanExtra("hide_nav_bar", false))
        // Opening the first message marks it read locally at once, which lowers the badge and the
        // count from 3 to 2. The server's copy reaches is_read "2" afterwards.
        assertEquals("2" to "（2）", text(R.id.tvBadge) to text(R.id.tvMessageNum))
        waitFor { message("113")["is_read"] == "2" }
        val fragment = main.supportFragmentManager.fragments.first { it is MessageFragment }
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // A badge event posted while the fragment is detached must not make EventBus log anything.
        // After reattach the count shows the server's 2, not the posted 1.
        EventBus.getDefault().post(SetBadgeEvent("ylyw://tabbar/message", 1))
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("EventBus").map { it.msg })
        waitFor { text(R.id.tvMessageNum) == "（2）" }
    }

    @Test
    fun scheduleMessageSyncsBeforeOpening() {
        start()
        rv.getChildAt(1).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // Opening the schedule message marks the first schedule as synced on the server before the
        // detail page starts.
        assertEquals(true, synchronized(data) { data.getJSONArray("schedules").getJSONObject(0)["synced"] })
        assertEquals("http://h5.crm.example/dist/index.html#/scheduleDetails?id=s1", shadowOf(main).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun loadMoreRefreshNewMessageAndAllRead() {
        start()
        // Removing garden 1 from the account makes the load-more request at row 9 fail with a
        // toast. Restoring the garden and rebinding row 9 retries the request, and the list grows
        // to 13.
        val gardens = synchronized(data) { data.getJSONArray("accounts").getJSONObject(0).getJSONArray("gardens").apply { remove("1") } }
        rv.scrollToPosition(9)
        waitFor { ShadowToast.getTextOfLatestToast() == "园区不存在" }
        synchronized(data) { gardens.add("1") }
        rv.adapter!!.notifyItemChanged(9)
        waitFor { ids.size == 13 }
        rv.scrollToPosition(0)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).apply { isRefreshing = true }
        // The refresh listener is taken from the private mListener field by reflection and called
        // directly, with the spinner already set. A refresh resets the list to the first ten.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !swipe.isRefreshing }
        assertEquals(10, ids.size)
        // A copy of message 113 with id 114 goes first in the server list. NewMessageEvent reloads
        // the list, so 114 leads a list of 11.
        synchronized(data) { data.getJSONObject("messages").getJSONArray("1").add(0, JSONObject(HashMap(message("113"))).fluentPut("id", "114")) }
        EventBus.getDefault().post(NewMessageEvent())
        waitFor { ids[0] == "114" }
        assertEquals(11, ids.size)
        // Marking all read empties the count, hides the badge and sets is_read to "2" on the
        // server.
        main.findViewById<View>(R.id.tvAllRead).performClick()
        waitFor { text(R.id.tvMessageNum) == "" }
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvBadge).visibility)
        assertEquals("2", message("112")["is_read"])
    }
}
