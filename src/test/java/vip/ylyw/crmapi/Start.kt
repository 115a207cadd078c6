package vip.ylyw.crmapi

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.activities.SplashActivity

/**
 * The app's start under Robolectric (the host here), against the stand-in CRM server that TestApp
 * starts on loopback: launches SplashActivity and prints the screen it reaches.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Prints the property once the server has set it, else the server's own url.
        println("crm.api.url = ${System.getProperty("crm.api.url") ?: TestApp.server.url()}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash ends in one of two ways: a dialog shown or another activity started.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true || shadowOf(splash).peekNextStartedActivity() != null }
        println("activity: ${splash.javaClass.simpleName} ${texts(splash.window.decorView)}")
        // peek does not consume the intent.
        shadowOf(splash).peekNextStartedActivity()?.let { println("starts: ${it.component?.className}") }
        ShadowDialog.getLatestDialog()?.let { println("dialog: ${it.javaClass.simpleName} ${texts(it.window!!.decorView)}") }
    }

    companion object {
        /** The texts of the visible TextViews under view, in layout order. */
        fun texts(view: View): List<String> = when {
            // An invisible view hides its whole subtree. Blank texts are dropped, and EditTexts
            // count as TextViews.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun texts(activity: Activity) = texts(activity.window.decorView)
    }
}
