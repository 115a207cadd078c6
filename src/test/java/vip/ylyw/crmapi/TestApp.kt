package vip.ylyw.crmapi

import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.facebook.soloader.SoLoader
import crmserver.CrmServer
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.extensions.setGarden
import vip.ylyw.crmapi.extensions.setUser
import vip.ylyw.crmapi.utils.MD5Utils

/**
 * The real App under Robolectric: SoLoader in test mode (no native libraries here), a fresh default
 * EventBus for each test's App.onCreate, and the stand-in CRM server behind crm.api.url.
 */
class TestApp : App() {
    override fun onCreate() {
        // Each test gets a new App but the same JVM. Clearing the static default instance stops
        // activities from an earlier test from getting this test's events.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        SoLoader.setInTestMode()
        // Done before super.onCreate, so anything the App requests at start already meets the
        // reset server.
        server.reset()
        super.onCreate()
    }

    companion object {
        /** One server for the test JVM: ApiManager reads crm.api.url once. */
        val server: CrmServer by lazy {
            // Port 0 lets the system pick a free port. The property must be set before ApiManager
            // is first touched.
            CrmServer.start(0).also { System.setProperty("crm.api.url", it.url()) }
        }

        /** Logs in through the app's ApiService and stores the user, as LoginActivity does. */
        fun login(username: String, gardenIndex: Int? = 0): JSONObject {
            // Touching server starts it, so crm.api.url is set before ApiManager reads it.
            server
            // Every test account uses the password "123456", sent as its MD5.
            val user = ApiManager.apiService.login(username, MD5Utils.md5("123456")).blockingFirst().getJSONObject("company")
            app!!.setUser(user.toJSONString())
            // A null gardenIndex stores no garden, as when the user still has to pick one.
            gardenIndex?.let { app!!.setGarden(user.getJSONArray("garden").getJSONObject(it).toJSONString()) }
            return user
        }

        /** Runs the main looper until done() holds; requests answer on other threads. */
        fun waitFor(seconds: Int = 10, done: () -> Boolean) {
            // With the default 10 seconds this gives 10 000 ms.
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                // Runs what observeOn(mainThread) has posted, so results reach the activity.
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                // Throws IllegalStateException("timed out") once the time is up.
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
