/*
 * Tests CordovaFragment: its lazy page load when it becomes visible, rebuilding the web view on
 * detach and attach, the nav bar arguments, and handling of load errors. The host helper places
 * the fragment in a bare FragmentActivity and returns its SystemWebView, which the tests then
 * drive through Robolectric's shadow and the web view client.
 */
package vip.ylyw.crmapi.fragments

import android.content.Intent
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.os.bundleOf
import java.net.URLEncoder
import org.apache.cordova.engine.SystemWebView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.*
import vip.ylyw.crmapi.activities.*
import vip.ylyw.crmapi.events.LoginEvent

/** Hosts the fragment (PAGE and args) in a plain FragmentActivity; returns its web view. */
fun CordovaFragment.host(vararg args: Pair<String, Any>): SystemWebView {
    // The arguments must be set before the fragment is added. commitNow attaches the fragment and
    // creates its view synchronously, so the web view can be returned right away.
    arguments = bundleOf("url" to PAGE, *args)
    Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, this).commitNow()
    return requireView().findViewById(100)
}

@RunWith(RobolectricTestRunner::class)
class CordovaFragmentTest {
    private val fragment = CordovaFragment()

    @Test
    fun reportTabLoadsItsPage() {
        TestApp.login("zhangsan")
        val url = "http://h5.crm.example/dist/index.html#/report"
        val menus = """[{"name":"报表","page":"$url"}]"""
        // Inside MainActivity the report tab loads its page at once and shows the menu name as its
        // only text.
        val webView = Robolectric.buildActivity(MainActivity::class.java, Intent(App.app, MainActivity::class.java).putExtra("menus", menus))
                .setup().get().findViewById<WebView>(100)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("报表"), Start.texts(webView.parent as View))
    }

    @Test
    fun loadsWhenVisible() {
        val webView = fragment.host("hide_nav_bar" to true, "nav_bar_color" to "#ff0000", "nav_bar_title_color" to "#0000ff")
        // Hosting alone loads nothing; the page loads only when the fragment is marked visible to
        // the user.
        assertNull(shadowOf(webView).lastLoadedUrl)
        fragment.userVisibleHint = true
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        val toolbar = fragment.requireView().findViewById<View>(R.id.toolbar)
        assertEquals(listOf(View.GONE, Color.RED, Color.BLUE), listOf(toolbar.visibility, toolbar.color(), toolbar.findViewById<TextView>(R.id.tvTitle).currentTextColor))
        // Detaching and reattaching destroys the old web view and builds a new one. The new view
        // reloads PAGE with no further visibility change.
        fragment.requireFragmentManager().beginTransaction().detach(fragment).commitNow()
        fragment.requireFragmentManager().beginTransaction().attach(fragment).commitNow()
        val newWebView = fragment.requireView().findViewById<WebView>(100)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(PAGE, shadowOf(newWebView).lastLoadedUrl)
        // The rebuilt web view's bridge still receives login events.
        val page = CordovaPage(newWebView)
        post(LoginEvent())
        assertTrue(page.messages().contains("userlogin"))
    }

    @Test
    fun loadErrorShowsErrorPage() {
        val webView = fragment.host()
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, PAGE, null)
        // The host-lookup error keeps the web view shown, while the connect error hides it.
        client.onReceivedError(webView, -2, "host lookup", PAGE)
        assertEquals(View.VISIBLE, webView.visibility)
        client.onReceivedError(webView, -6, "connect", PAGE)
        assertEquals(View.GONE, webView.visibility)
        val error = "file:///android_asset/www/error.html"
        // Once errorUrl is set, the same error loads the error page with the failed address
        // URL-encoded in its url parameter.
        webView.cordovaWebView.preferences.set("errorUrl", error)
        client.onReceivedError(webView, -6, "connect", PAGE)
        assertEquals("$error?url=" + URLEncoder.encode(PAGE, "UTF-8"), shadowOf(webView).lastLoadedUrl)
    }
}
