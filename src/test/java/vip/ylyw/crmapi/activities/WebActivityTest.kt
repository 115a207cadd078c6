/*
 * Tests WebActivity against a simulated page that speaks the Cordova bridge. The page opens the
 * bridge, calls plugins through exec, and drains queued messages. CordovaPage, openWeb, post,
 * color and Intent.route are helpers that the fragment and plugin tests use as well. Events reach
 * the activity through the default EventBus, and routed pages show up as started intents.
 */
package vip.ylyw.crmapi.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.*
import android.widget.TextView
import androidx.core.os.bundleOf
import org.apache.cordova.ExposedJsApi
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.*
import vip.ylyw.crmapi.events.*

const val PAGE = "http://h5.crm.example/dist/index.html#/report"

/** The page's end of the Cordova bridge, opened as cordova.js does (the whitelist lets http pages in). */
class CordovaPage(webView: WebView) {
    /**
     * The bridge object the web view exposes to JavaScript under _cordovaNative.
     */
    private val api = shadowOf(webView).getJavascriptInterface("_cordovaNative") as ExposedJsApi
    /**
     * Stays 0 until the bridge answers gap_init. Every later bridge call must pass this value
     * back.
     */
    private var secret = 0

    init {
        // The bridge answers the gap_init prompt through the result callback, whose string result
        // is parsed as the secret.
        webView.webChromeClient!!.onJsPrompt(webView, PAGE, "", "gap_init:0", JsPromptResult { secret = (it as JsPromptResult).stringResult.toInt() })
        // Opens the CoreAndroid message channel before any test calls exec.
        exec("CoreAndroid", "messageChannel")
    }

    /**
     * A null result from the bridge becomes an empty string, so callers can concatenate and search
     * the output.
     */
    fun exec(service: String, action: String, args: String = "[]") = api.exec(secret, service, action, action, args) ?: ""
    fun messages() = api.retrieveJsMessages(secret, false) ?: ""
}

/** Opens PAGE in a WebActivity and lets it finish loading (else Cordova's 20 s load timeout fires later). */
fun openWeb(vararg extras: Pair<String, Any>): WebActivity = Robolectric.buildActivity(WebActivity::class.java,
        Intent(App.app, WebActivity::class.java).putExtras(bundleOf("url" to PAGE, *extras))).setup().get().also {
    val webView = it.findViewById<WebView>(100)
    // Reports the page to the web view's client as started and then finished, as a real load
    // would.
    shadowOf(webView).webViewClient.run { onPageStarted(webView, PAGE, null); onPageFinished(webView, PAGE) }
}

fun post(vararg events: Any) = events.forEach { EventBus.getDefault().post(it) }
/**
 * Null when the background is not a plain ColorDrawable.
 */
fun View.color() = (background as? ColorDrawable)?.color
/** A started activity: its class, url or tabbar, and whether it takes a new task. */
fun Intent.route() = listOf(component?.className?.substringAfterLast('.'), getStringExtra("url") ?: getStringExtra("tabbar"), flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Test
    fun showsPageAndSendsItEvents() {
        val web = openWeb("nav_bar_title" to "报表", "nav_bar_close" to true, "nav_bar_color" to "#ff0000", "nav_bar_title_color" to "#0000ff")
        val webView = web.findViewById<WebView>(100)
        val page = CordovaPage(webView)
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf(web.getString(R.string.iconfont_all_close), "报表"), Start.texts(web))
        assertEquals(Color.BLUE to Color.RED, web.findViewById<TextView>(R.id.tvTitle).currentTextColor to web.findViewById<View>(R.id.toolbar).color())
        // The order is a login event, a route to the login page, then two custom events. The
        // route's exec result already carries the queued actions, so the exec result and the
        // remaining messages are searched together.
        post(LoginEvent())
        val sent = page.exec("RouterPlugin", "route", """[{"page":"ylyw://app/login"}]""")
        post(WebCustomEvent("refresh"), WebCustomEvent())
        // The WebCustomEvent with no argument adds no entry to the expected actions.
        assertEquals(listOf("userlogin", "userlogout", "refresh"), Regex("action\":\"(\\w*)").findAll(sent + page.messages()).map { it.groupValues[1] }.toList())
    }

    @Test
    fun hidesNavBarAndBack() {
        val web = openWeb("hide_nav_bar" to true, "hide_back" to true)
        // Hiding the nav bar removes the toolbar from layout, while hiding back only makes the
        // back button invisible.
        assertEquals(View.GONE to View.INVISIBLE, web.findViewById<View>(R.id.toolbar).visibility to web.findViewById<View>(R.id.tvBack).visibility)
    }

    @Test
    fun routesUntakenRoutes() {
        val web = openWeb()
        val http = RouterEvent("http://h5.crm.example/r", false)
        // The events built with false are routed and marked invoked. The one built with true is
        // not routed, so only two intents start and the third read returns null.
        post(http, RouterEvent("ylyw://tabbar/message", false), RouterEvent("http://h5.crm.example/x", true))
        assertTrue(http.invoked)
        val started = List(3) { shadowOf(web).nextStartedActivity?.route() }
        // The intents come back newest first: the tab bar route, posted second, is read before the
        // http route.
        assertEquals(listOf(listOf("MainActivity", "ylyw://tabbar/message", false), listOf("WebActivity", http.page, false), null), started)
    }
}
