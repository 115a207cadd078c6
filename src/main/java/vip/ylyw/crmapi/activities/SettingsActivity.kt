/*
 * Shows the settings screen, where each of the two rows opens WebActivity with a page title and a
 * fixed URL passed as the "nav_bar_title" and "url" extras.
 */
package vip.ylyw.crmapi.activities

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_settings.*

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

import vip.ylyw.crmapi.R

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        tvTitle?.text = "设置"

        // Both rows pass the same two extra keys, so WebActivity receives data of the same shape
        // whichever row is tapped.
        llServiceAgreement?.onClick {
            startActivity<WebActivity>(Pair("nav_bar_title", "服务协议"),
                    Pair("url", "http://crm.vendor.example/Api/AppSupport/appServiceAgreement"))
        }

        llPrivacyPolicy?.onClick {
            startActivity<WebActivity>(Pair("nav_bar_title", "隐私政策"),
                    Pair("url", "http://crm.vendor.example/Api/AppSupport/appPrivacyAgreement"))
        }
    }
}
