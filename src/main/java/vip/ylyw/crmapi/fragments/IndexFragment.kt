/*
 * Builds a home screen from a header and a list of menu sections, filled from two server requests.
 * The requests are authorised with a garden id and a token parsed from the activity. Today's
 * schedules feed the header, and a repeating timer moves the header through them one entry at a
 * time. The menu response is turned into section adapters inside one DelegateAdapter, and the
 * header is always the first section. The menu is rebuilt on every resume and on each
 * RefreshHomeMenuEvent. The timer is cancelled with each view, while the executor and the event
 * registration last as long as the fragment.
 */
package vip.ylyw.crmapi.fragments

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber
import java.text.SimpleDateFormat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.WebActivity
import vip.ylyw.crmapi.adapters.IndexHeaderAdapter
import vip.ylyw.crmapi.adapters.IndexMenuAdapter
import vip.ylyw.crmapi.adapters.IndexMenuEmptyAdapter
import vip.ylyw.crmapi.adapters.IndexMenuHeaderAdapter
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.RefreshHomeMenuEvent
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.userJson

class IndexFragment : BaseFragment() {

    val dateFormater = SimpleDateFormat("yyyy-MM-dd")

    private val weekChinese = arrayOf("日", "一", "二", "三", "四", "五", "六")

    /**
     * Serialized text of the last menu array that was rendered, compared on each response so that
     * an identical menu is not rebuilt.
     */
    private var indexMenusCache: String? = null

    var delegateAdapter: DelegateAdapter? = null
    var indexHeaderAdapter: IndexHeaderAdapter? = null

    private var todaySchedules: JSONArray? = null
    /**
     * Starts at -1, so the first playSchedule tick moves it to the first entry. The adapter's own
     * index is also reset to 0 by the schedule request.
     */
    private var currentTodaySchedule = -1

    /**
     * The single timer thread ticks off the main thread, so each tick posts playSchedule to the UI
     * thread.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var scheduleTask: ScheduledFuture<*>? = null

    private var gardenJson: JSONObject? = null
    private var userJson: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = activity
        gardenJson = JSON.parseObject(ctx?.gardenJson())
        userJson = JSON.parseObject(ctx?.userJson())
        // Registered for the whole fragment lifetime and unregistered in onDestroy, so refresh
        // events are received even while no view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Rotate today's schedule shown in the header every 3 seconds
        scheduleTask = executor.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                requireActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        playSchedule()
                    }
                })
            }
        }, 0, 3, TimeUnit.SECONDS)

        val layoutManager = activity?.run { VirtualLayoutManager(this) }
        requireView().findViewById<RecyclerView>(R.id.rvMenu)?.layoutManager = layoutManager
        delegateAdapter = DelegateAdapter(layoutManager)
        // A new view's list holds no menu yet, so the next response is shown even if unchanged.
        indexMenusCache = null
        indexHeaderAdapter = IndexHeaderAdapter()
        // The header has to be the first section here and again after refreshHomeMenu clears the
        // adapter.
        delegateAdapter?.addAdapter(indexHeaderAdapter!!)
        requireView().findViewById<RecyclerView>(R.id.rvMenu)?.adapter = delegateAdapter
        // Opens the search web page with the native navigation bar hidden.
        requireView().findViewById<ConstraintLayout>(R.id.clIndexSearch)?.onClick {
            AnkoInternals.internalStartActivity(
                requireActivity(),
                WebActivity::class.java,
                arrayOf("hide_nav_bar" to true, "url" to "http://h5.crm.example/dist/index.html#/search")
            )
        }
    }

    override fun onDestroyView() {
        // The rotation starts again with the next view.
        scheduleTask?.cancel(false)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Ends the timer thread, which cannot run tasks after this.
        executor.shutdownNow()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Today's schedules are fetched on each resume. The "company" array of the response
        // replaces the header's data.
        ApiManager.apiService.todaySchedule(
            gardenJson?.getString("garden_id"),
            userJson?.getString("token")
        ).request(object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                todaySchedules = t?.getJSONArray("company")
                indexHeaderAdapter?.todaySchedules = todaySchedules
                indexHeaderAdapter?.currentTodaySchedule = 0
                indexHeaderAdapter?.notifyDataSetChanged()
            }
        })

        refreshHomeMenu()
    }

    private fun refreshHomeMenu() {
        if (gardenJson == null) {
            gardenJson = JSON.parseObject(activity?.gardenJson())
        }
        if (userJson == null) {
            userJson = JSON.parseObject(activity?.userJson())
        }
        // Covers both a null userJson and one without a token: no menu request is sent in either
        // case.
        if (userJson?.containsKey("token") != true) return

        ApiManager.apiService.homeMenu(
            gardenJson?.getString("garden_id"),
            userJson?.getString("token")
        ).request(object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                val menus = t?.getJSONArray("company")
                // A null array serializes to null, so when the cache is also null, as on a new
                // view with a response that has no company array, the method returns without
                // adding the empty placeholder.
                if (indexMenusCache == menus?.toJSONString()) return
                indexMenusCache = menus?.toJSONString()

                //清空菜单
                delegateAdapter?.clear()
                delegateAdapter?.addAdapter(indexHeaderAdapter)

                // A missing or empty list gets a single placeholder section after the header.
                if (menus.isNullOrEmpty()) {
                    delegateAdapter?.addAdapter(IndexMenuEmptyAdapter())
                } else {
                    // Each group adds two sections, a title from "name" and its items from "data".
                    // For example, three groups give seven adapters, counting the header.
                    for (i in 0 until menus.size) {
                        val item = menus.getJSONObject(i)
                        delegateAdapter?.addAdapter(IndexMenuHeaderAdapter(item?.getString("name")))
                        delegateAdapter?.addAdapter(IndexMenuAdapter(item?.getJSONArray("data")))
                    }
                }
                delegateAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun playSchedule() {
        if (todaySchedules.isNullOrEmpty()) return
        // Wraps around at the end of the list: with 3 schedules and index 2, the increment gives
        // 3, which is at least 3, so the index goes back to 0.
        if (++currentTodaySchedule >= todaySchedules?.size ?: 0) {
            currentTodaySchedule = 0
        }
        indexHeaderAdapter?.currentTodaySchedule = currentTodaySchedule
        indexHeaderAdapter?.notifyDataSetChanged()
    }

    /**
     * MAIN delivery keeps the adapter changes in refreshHomeMenu's callback chain starting on the
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshHomeMenu(event: RefreshHomeMenuEvent) {
        refreshHomeMenu()
    }
}
