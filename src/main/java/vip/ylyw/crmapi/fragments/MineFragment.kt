/*
 * Profile screen that first shows the user and garden JSON stored on the activity, then refreshes
 * from the server. onViewCreated parses both stored strings into the userJson and gardenJson
 * fields, fills the cached name and garden name, and wires the logout, switch-garden and settings
 * taps. It then sends two requests: user replaces name, phone, avatar, gender flag and garden name
 * from company.member_info and company.garden, while getPark only decides whether the switch row
 * is shown. switchGarden reuses the token and garden_id held in those fields, so it depends on
 * onViewCreated having run first.
 */
package vip.ylyw.crmapi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.facebook.drawee.view.SimpleDraweeView
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.toast

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.GardenPickerActivity
import vip.ylyw.crmapi.activities.SettingsActivity
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.logout
import vip.ylyw.crmapi.extensions.userJson
import vip.ylyw.crmapi.views.dialog.MessageDialog
import vip.ylyw.crmapi.views.textview.IconFontTextView

class MineFragment : BaseFragment() {

    /**
     * Filled once in onViewCreated; every later read uses safe calls, so an absent object gives
     * null text and null request arguments.
     */
    private var gardenJson: JSONObject? = null
    private var userJson: JSONObject? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userJson = JSON.parseObject(activity?.userJson())
        gardenJson = JSON.parseObject(activity?.gardenJson())

        requireView().findViewById<TextView>(R.id.tvTitle)?.text = "个人主页"
        requireView().findViewById<IconFontTextView>(R.id.tvBack)?.visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.tvName)?.text = gardenJson?.getString("name")
        // Prefers garden_name and falls back to name, e.g. a stored object holding only name shows
        // that name in both text views.
        requireView().findViewById<TextView>(R.id.tvGardenName)?.text = gardenJson?.getString("garden_name") ?: gardenJson?.getString("name")

        requireView().findViewById<LinearLayout>(R.id.llLogout)?.onClick { logout() }

        requireView().findViewById<LinearLayout>(R.id.llSwitchGarden)?.onClick { switchGarden() }
        requireView().findViewById<ImageView>(R.id.ivSettings)?.onClick { startActivity<SettingsActivity>() }

        // Values shown from the cache are overwritten when this reply arrives, with the fields of
        // company.member_info and company.garden.
        request(ApiManager.apiService.user(gardenJson?.getString("garden_id"), userJson?.getString("token")), object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                requireView().findViewById<TextView>(R.id.tvName)?.text = t?.getJSONObject("company")?.getJSONObject("member_info")?.getString("name")
                requireView().findViewById<TextView>(R.id.tvPhone)?.text = t?.getJSONObject("company")?.getJSONObject("member_info")?.getString("phone")

                val sex = t?.getJSONObject("company")?.getJSONObject("member_info")?.getString("sex")
                // Only the key's presence is tested: when head_img exists its value is loaded as a
                // URI, otherwise a bundled avatar is chosen by sex.
                if (t?.getJSONObject("company")?.getJSONObject("member_info")?.containsKey("head_img") == true) {
                    requireView().findViewById<SimpleDraweeView>(R.id.ivAvatar)?.setImageURI(
                        t.getJSONObject("company")?.getJSONObject("member_info")?.getString("head_img")
                    )
                } else {
                    // Sex "0" selects the man drawable; any other value, including a missing one,
                    // selects the woman drawable.
                    if ("0" == sex) {
                        requireView().findViewById<SimpleDraweeView>(R.id.ivAvatar)?.setActualImageResource(R.drawable.ic_avatar_man)
                    } else {
                        requireView().findViewById<SimpleDraweeView>(R.id.ivAvatar)?.setActualImageResource(R.drawable.ic_avatar_woman)
                    }
                }
                // The gender flag uses the same "0" test but runs whether or not a head_img URL
                // was found.
                if ("0" == sex) {
                    requireView().findViewById<ImageView>(R.id.ivGender)?.setImageResource(R.drawable.ic_man_flag)
                } else {
                    requireView().findViewById<ImageView>(R.id.ivGender)?.setImageResource(R.drawable.ic_woman_flag)
                }
                requireView().findViewById<TextView>(R.id.tvGardenName)?.text = t?.getJSONObject("company")?.getJSONObject("garden")?.getString("name")
            }
        })

        request(ApiManager.apiService.getPark(userJson?.getString("token")), object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                val gardens = t?.getJSONObject("company")?.getJSONArray("garden")
                // Switching is only offered when there is more than one garden
                if (gardens != null && gardens.size > 1) {
                    requireView().findViewById<LinearLayout>(R.id.llSwitchGarden)?.visibility = View.VISIBLE
                }
            }

            // The empty override means a failed request leaves the switch row's visibility as the
            // layout set it.
            override fun onError(e: Throwable?) {

            }
        })
    }

    private fun logout() {
        // Nothing is logged out until the user accepts; onAccept hands off to the activity's
        // logout extension, and cancelling only closes the dialog.
        MessageDialog(activity!!).apply {
            dialogMessage = "确认退出登录吗？"
            dialogTitle = "退出确认"
            onMessageListener = object : MessageDialog.Companion.OnMessageListener {
                override fun onAccept() {
                    activity?.logout()
                }

                override fun onCancel() {
                }
            }
        }.show()
    }

    private fun switchGarden() {
        // Disabling the row stops repeat taps from sending parallel getPark requests; onNext and
        // onError both turn it back on.
        requireView().findViewById<LinearLayout>(R.id.llSwitchGarden)?.isClickable = false
        request(ApiManager.apiService.getPark(userJson?.getString("token")), object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                requireView().findViewById<LinearLayout>(R.id.llSwitchGarden)?.isClickable = true
                val gardens = t?.getJSONObject("company")?.getJSONArray("garden")
                // The picker opens for a single garden as well, though onViewCreated shows the row
                // only for more than one. It receives the list as a JSON string plus the current
                // garden_id, and an empty or missing list shows a toast instead.
                if (gardens != null && gardens.isNotEmpty()) {
                    requireActivity().startActivity<GardenPickerActivity>("garden" to gardens.toJSONString(), "currentGardenId" to gardenJson?.getString("garden_id"), "welcome" to "切换园区")
                } else {
                    requireActivity().toast("无可选园区")
                }
            }

            override fun onError(e: Throwable?) {
                requireView().findViewById<LinearLayout>(R.id.llSwitchGarden)?.isClickable = true
            }
        })
    }
}
