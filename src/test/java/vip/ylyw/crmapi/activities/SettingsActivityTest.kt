/*
 * Checks that the service agreement and privacy policy rows on the settings screen each start
 * WebActivity with the expected title and page address. Robolectric builds and sets up the
 * activity, then the rows are clicked in turn.
 */
package vip.ylyw.crmapi.activities

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun rowsOpenAgreementPages() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val opened = listOf(R.id.llServiceAgreement, R.id.llPrivacyPolicy).map {
            a.findViewById<View>(it).performClick()
            // Reading the started intent right after each click pairs every row with its own
            // intent, whatever order nextStartedActivity uses.
            shadowOf(a).nextStartedActivity.run { listOf(component?.className, getStringExtra("nav_bar_title"), getStringExtra("url")) }
        }
        val web = WebActivity::class.java.name
        assertEquals(listOf(listOf(web, "服务协议", "http://crm.vendor.example/Api/AppSupport/appServiceAgreement"),
            listOf(web, "隐私政策", "http://crm.vendor.example/Api/AppSupport/appPrivacyAgreement")), opened)
    }
}
