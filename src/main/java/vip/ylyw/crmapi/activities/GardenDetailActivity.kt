/*
 * Shows one garden taken from the "garden" extra, a JSON string, with its image, name and HTML
 * description. The enter button stores the garden with setGarden and then passes it to
 * enterGarden. The extra "hideReturn" hides the back arrow. A login-invalid signal logs the user
 * out.
 */
package vip.ylyw.crmapi.activities

import android.os.Bundle
import android.text.Html
import android.view.View
import com.alibaba.fastjson.JSON
import kotlinx.android.synthetic.main.activity_garden_detail.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.extensions.logout
import vip.ylyw.crmapi.extensions.setGarden

class GardenDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garden_detail)

        ivReturn?.onClick { finish() }

        if (intent?.getBooleanExtra("hideReturn", false)!!) {
            ivReturn?.visibility = View.GONE
        }

        val garden = JSON.parseObject(intent?.getStringExtra("garden"))

        sdvGardenPic?.setImageURI(garden?.getString("image"))
        // Uses "garden_name" when present and falls back to "name", so either JSON shape shows a
        // title.
        tvGardenName?.text = garden?.getString("garden_name") ?: garden?.getString("name")
        tvGardenDesc?.text = Html.fromHtml(garden?.getString("garden_desc"))

        btnEnter?.onClick {
            // Writes the parsed object back out as JSON and stores it before entering the garden.
            setGarden(JSON.toJSONString(garden))
            enterGarden(garden, btnEnter)
        }
    }

    /**
     * Overridden so an invalid login on this screen calls logout().
     */
    override fun invokeLoginInvalid() {
        logout()
    }
}
