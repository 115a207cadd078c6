/*
 * Drives the splash screen through its start paths: the first-run agreement dialog, the update
 * prompt, the APK download, and routing for a logged-in or expired user. Each test builds a new
 * SplashActivity and then waits for dialogs or started intents, because the screen reaches them
 * asynchronously. Tests that force the update path change TestApp.server data under its lock
 * before the launch. The expire helper runs one set of logout checks behind three launch paths:
 * splash, garden detail and main.
 */
package vip.ylyw.crmapi.activities

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.facebook.drawee.backends.pipeline.Fresco
import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService
import com.ralbevex.webapi.core.WebApi
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import vip.ylyw.crmapi.App.Companion.app
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.Start
import vip.ylyw.crmapi.TestApp
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.getCache
import vip.ylyw.crmapi.extensions.putCache
import vip.ylyw.crmapi.extensions.userJson
import vip.ylyw.crmapi.views.dialog.AgreementDialog
import vip.ylyw.crmapi.views.dialog.MessageDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Waits for a started intent and then removes it, so each call consumes one intent.
     * Robolectric hands back the newest intent first.
     */
    private fun next(a: Activity): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Waits until the latest shown dialog is an instance of the given class; an earlier dialog of
     * another type does not end the wait.
     */
    private fun dialog(type: Class<*>): Dialog {
        waitFor { type.isInstance(ShadowDialog.getLatestDialog()) }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Raising the server's latest version makes the splash show its update prompt. The map is
     * locked here, as it is at the other places in these tests that change it.
     */
    private fun newerVersion() = synchronized(TestApp.server.data) { TestApp.server.data["latest_version"] = "1.2.0" }

    @Test
    fun firstStartShowsAgreementThenLogin() {
        // EventBus's toString reports its subscriber index count, so this checks that app start-up
        // already installed one index and initialised Fresco before any activity exists.
        assertTrue(EventBus.getDefault().toString().contains("indexCount=1") && Fresco.hasBeenInitialized())
        val splash = splash()
        dialog(AgreementDialog::class.java).findViewById<View>(R.id.tvAccept).performClick()
        assertEquals(LoginActivity::class.java.name, next(splash).component?.className)
    }

    @Test
    fun agreementLinksOpenWebPagesAndAcceptIsRemembered() {
        val splash = splash()
        val dialog = dialog(AgreementDialog::class.java)
        val tv = dialog.findViewById<TextView>(R.id.tvMessage)
        // Clicks every clickable span in the agreement text in span order. Each click must start a
        // WebActivity, and the title extra of each is collected.
        val titles = (tv.text as Spanned).getSpans(0, tv.length(), ClickableSpan::class.java).map {
            it.onClick(tv)
            next(splash).apply { assertEquals(WebActivity::class.java.name, component?.className) }.getStringExtra("nav_bar_title")
        }
        assertEquals(listOf("服务协议", "隐私政策"), titles)
        dialog.findViewById<View>(R.id.tvAccept).performClick()
        // Accepting the agreement stores "1" under agreementResult in the cache.
        assertEquals("1", splash.getCache("agreementResult"))
        // Drops this splash's login intent, so the next check reads only the second splash's
        // intent.
        next(splash)
        // A second splash goes straight to login without showing a new dialog, so the latest
        // dialog is still the first one.
        assertEquals(LoginActivity::class.java.name, next(splash()).component?.className)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun updateCancelIsRememberedForToday() {
        newerVersion()
        val splash = splash()
        val dialog = dialog(MessageDialog::class.java)
        // The update dialog shows the title, the message, then the cancel and update buttons, in
        // that order.
        assertEquals(listOf("升级提示", "检查到有新版本，是否更新？", "取消", "更新"), Start.texts(dialog.window!!.decorView))
        dialog.findViewById<View>(R.id.tvCancel).performClick()
        // Cancelling stores "1" under "checkUpdate-" followed by today's date in yyyy-MM-dd form,
        // so the flag holds only for that day.
        assertEquals("1", splash.getCache("checkUpdate-" + SimpleDateFormat("yyyy-MM-dd").format(Date())))
        assertTrue(ShadowDialog.getLatestDialog() is AgreementDialog)
        splash()
        // Three dialogs in all: the update prompt and the agreement from the first splash, and
        // only the agreement from the second. The stored flag suppresses the second update prompt.
        assertEquals(3, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getLatestDialog() is AgreementDialog)
    }

    @Test
    fun updateDownloadsAndInstallsTheApk() {
        // Robolectric runs no service on bindService: hand FileDownloader its download service's binder
        val service = Robolectric.buildService(SeparateProcessService::class.java).create().get()
        // Registers the binder under the service's component, so a later bindService call for that
        // component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app!!, SeparateProcessService::class.java), service.onBind(Intent()))
        newerVersion()
        val splash = splash()
        dialog(MessageDialog::class.java).findViewById<View>(R.id.tvAccept).performClick()
        waitFor { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); shadowOf(splash).peekNextStartedActivity() != null } // callbacks are posted 10 ms later
        val install = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("vip.ylyw.crmapi.fileprovider", install.data?.authority)
        // The installed file is read through the content resolver as ISO-8859-1, which maps every
        // byte to one character. It must end with the test server's placeholder text.
        assertTrue(String(app!!.contentResolver.openInputStream(install.data!!)!!.readBytes(), Charsets.ISO_8859_1).endsWith("placeholder apk from crm-server"))
    }

    @Test
    fun loggedInStartGoesToTheGardenOrItsMenus() {
        // Pre-accepting the agreement skips its dialog, so the splash goes straight to routing.
        app!!.putCache("agreementResult", "1")
        // With a null second argument to login, the splash opens the detail screen for garden 1.
        // With one argument, as in the second half of the test, it opens MainActivity with the
        // server's root pages as menus.
        TestApp.login("zhangsan", null)
        val detail = next(splash())
        assertEquals(GardenDetailActivity::class.java.name, detail.component?.className)
        assertEquals("1", JSON.parseObject(detail.getStringExtra("garden")).getString("garden_id"))
        TestApp.login("zhangsan")
        val main = next(splash())
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(TestApp.server.data["rootPages"], JSON.parseArray(main.getStringExtra("menus")))
    }

    /**
     * Logs in and then clears the server's tokens, so the next authenticated request is refused.
     * The launch must then reach LoginActivity with a cleared task and an emptied user cache.
     */
    private fun expire(launch: () -> Activity) {
        app!!.putCache("agreementResult", "1")
        TestApp.login("zhangsan")
        TestApp.server.tokens.clear()
        // Reads WebApi's private requests map by reflection, so the requests already in flight
        // before the launch can be set aside.
        val requests = WebApi::class.java.getDeclaredField("requests").apply { isAccessible = true }.get(ApiManager.webApi) as Map<*, *>
        val earlier = requests.keys.toSet()
        val login = next(launch())
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("{}", app!!.userJson())
        waitFor { (requests.keys - earlier).isEmpty() } // the logout's own push-id request also gets a 401: let it end within this test
    }

    @Test
    fun expiredLoginOnSplashLogsOut() = expire { splash() }

    @Test
    fun expiredLoginOnGardenDetailLogsOut() = expire {
        // After setup the enter button is clicked, and the request it leads to must hit the
        // expired token.
        val intent = Intent(app, GardenDetailActivity::class.java).putExtra("garden", app!!.gardenJson())
        Robolectric.buildActivity(GardenDetailActivity::class.java, intent).setup().get().apply { findViewById<View>(R.id.btnEnter).performClick() }
    }

    @Test
    fun expiredLoginOnMainLogsOut() = expire {
        // MainActivity receives the server's root pages as its menus, serialised from the shared
        // data.
        val intent = Intent(app, MainActivity::class.java).putExtra("menus", TestApp.server.data.getJSONArray("rootPages").toJSONString())
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
}
