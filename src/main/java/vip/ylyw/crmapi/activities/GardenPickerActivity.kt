/*
 * Shows a list of gardens passed in by intent extras and closes itself once a garden is picked.
 * onCreate reads the optional "welcome" text, the "hideReturn" flag, the "garden" JSON array and
 * "currentGardenId", then hands the parsed list and the id to GardenAdapter before attaching it to
 * the list. onPickGarden finishes the screen when a GardenPickEvent is delivered on the main
 * thread.
 */
package vip.ylyw.crmapi.activities

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View

import com.alibaba.fastjson.JSON

import kotlinx.android.synthetic.main.activity_garder_picker.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk27.coroutines.onClick

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.adapters.GardenAdapter
import vip.ylyw.crmapi.events.GardenPickEvent
import vip.ylyw.crmapi.extensions.dip2px

class GardenPickerActivity : BaseActivity() {

    private val gardenAdapter = GardenAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garder_picker)
        //欢迎词

        tvWelcome?.let {
            val welcome = intent?.getStringExtra("welcome")?: "欢迎登录"
            tvWelcome.text = welcome
        }

        //返回
        ivReturn?.onClick {
            finish()
        }

        // The !! throws if the activity has no intent; a missing extra defaults to false, so the
        // return icon stays visible.
        if (intent?.getBooleanExtra("hideReturn", false)!!) {
            ivReturn?.visibility = View.GONE
        }

        //园区列表
        rvGarden?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val adapterPosition = parent.getChildAdapterPosition(view)
                // Only rows after the first get a 15dp top gap, so spacing falls between items and
                // not above the list: position 0 gets no offset, position 1 gets 15dp.
                if (adapterPosition > 0) {
                    outRect.top = dip2px(15F)
                }
            }
        })
        // The extra is expected to hold a JSON array string, which LoginActivity sends under the
        // key "garden".
        gardenAdapter.gardens = JSON.parseArray(intent?.getStringExtra("garden"))
        gardenAdapter.currentGardenId = intent?.getStringExtra("currentGardenId")
        rvGarden?.adapter = gardenAdapter
    }

    /**
     * LoginActivity handles the same event and also finishes, so both screens leave the back stack
     * once a garden is chosen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPickGarden(gardenPickEvent: GardenPickEvent) {
        finish()
    }
}
