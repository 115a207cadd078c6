package vip.ylyw.crmapi.activities

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp.Companion.waitFor
import vip.ylyw.crmapi.extensions.getCache
import vip.ylyw.crmapi.views.dialog.AgreementDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstStartShowsAgreementThenLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() is AgreementDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvMessage).text.contains("《服务协议》"))
        dialog.findViewById<TextView>(R.id.tvAccept).performClick()
        assertEquals("1", splash.getCache("agreementResult"))
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
