package vip.ylyw.crmapi.fragments

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.chad.library.adapter.base.BaseQuickAdapter
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber

import kotlinx.android.synthetic.main.fragment_message.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.startActivity

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.WebActivity
import vip.ylyw.crmapi.adapters.MessageAdapter
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.NewMessageEvent
import vip.ylyw.crmapi.events.RefreshUnreadEvent
import vip.ylyw.crmapi.events.SetBadgeEvent
import vip.ylyw.crmapi.extensions.dip2px
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.userJson

// 消息提醒界面
class MessageFragment : BaseFragment() {

    private val messageAdapter = MessageAdapter()
    private val limit = 10
    private var page = 1
    private var userJson: JSONObject? = null
    private var gardenJson: JSONObject? = null

    private var unreadCount: Int = 0

    private var started: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userJson = JSON.parseObject(activity?.userJson())
        gardenJson = JSON.parseObject(activity?.gardenJson())

        // Registered until onDestroy, so events still arrive while the fragment is stopped;
        // loadFirst relies on started to know that.
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.swipeLayout?.setColorSchemeColors(Color.parseColor("#ff8f1e"))
        getView()!!.swipeLayout?.setOnRefreshListener {
            refresh()
        }
        getView()!!.rvMessage?.layoutManager = LinearLayoutManager(activity)
        getView()!!.rvMessage?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Each row gets a 10dp top gap, but only when there is data, so the empty view is
                // not offset.
                if (messageAdapter.data.size > 0) {
                    outRect.top = activity?.dip2px(10f)!!
                }
            }
        })
        getView()!!.rvMessage?.adapter = messageAdapter
        messageAdapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { loadMore() }, getView()!!.rvMessage)
        messageAdapter.setEmptyView(R.layout.message_empty, getView()!!.llMessagePage)
        messageAdapter.setOnItemClickListener { _, _, position ->
            onClickMessage(position)
        }
        getView()!!.tvAllRead?.onClick {
            setAllRead()
        }
        refresh()
    }

    override fun onStart() {
        super.onStart()
        started = true
    }

    override fun onResume() {
        super.onResume()
        // The unread count is reloaded every time the fragment resumes.
        loadUnreadCount()
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun refresh() {
        // Resetting to 1 makes the next loadMore request page 2.
        page = 1
        val flowable = ApiManager.apiService.messageList(page, limit, gardenJson?.getString("garden_id"), userJson?.getString("token"))
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                getView()!!.swipeLayout?.isRefreshing = false
                val list = t?.getJSONObject("company")?.getJSONArray("data")
                val dataList = ArrayList<JSONObject>()
                if (list != null) {
                    for (i in 0 until list.size) {
                        dataList.add(list.getJSONObject(i))
                    }
                }
                messageAdapter.setNewData(dataList)
            }

            override fun onError(e: Throwable?) {
                super.onError(e)
                getView()!!.swipeLayout?.isRefreshing = false
            }
        })
    }

    private fun loadMore() {
        page += 1
        val flowable = ApiManager.apiService.messageList(page, limit, gardenJson?.getString("garden_id"), userJson?.getString("token"))
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                val list = t?.getJSONObject("company")?.getJSONArray("data")
                val dataList = ArrayList<JSONObject>()
                if (list != null) {
                    for (i in 0 until list.size) {
                        dataList.add(list.getJSONObject(i))
                    }
                }
                messageAdapter.addData(dataList)
                // A short page means the server has no more. With limit 10, 7 items end paging,
                // while exactly 10 allows another request, which may come back empty.
                if (dataList.size < limit) {
                    messageAdapter.loadMoreEnd()
                } else {
                    messageAdapter.loadMoreComplete()
                }
            }

            override fun onError(e: Throwable?) {
                super.onError(e)
                // Rolls the page back so a retry asks for the same page again.
                page -= 1
                messageAdapter.loadMoreFail()
            }
        })
    }

    // 点击消息
    private fun onClickMessage(position: Int) {
        val item = messageAdapter.getItem(position)
        // "1" marks an unread message; on success it becomes "2", the same value setAllRead
        // writes.
        if (item?.getString("is_read") == "1") {
            val flowable = ApiManager.apiService.setRead(item.getString("id"), gardenJson?.getString("garden_id"), userJson?.getString("token"))
            ApiManager.webApi.requestWithAllData(flowable, object : ApiSubscriber<JsonResult>() {
                override fun onNext(t: JsonResult?) {
                    Logger.d(t?.toJSONString())
                    item["is_read"] = "2"
                    // Looks the item up again by identity, because loadFirst may have prepended
                    // rows since the click and shifted its position.
                    messageAdapter.notifyItemChanged(messageAdapter.data.indexOf(item))
                }
            })
            // The badge drops at once, without waiting for setRead, and never goes below zero.
            if (unreadCount > 0) {
                unreadCount--
                EventBus.getDefault().post(SetBadgeEvent("ylyw://tabbar/message", unreadCount))
            }
        }
        if (item?.getString("message_type") == "2") {
            // 先同步状态，再打开页面
            val flowable = ApiManager.apiService.synchroStatus(item.getString("from_id"), gardenJson?.getString("garden_id"), userJson?.getString("token"))
            // WebActivity opens only after synchroStatus succeeds; on error nothing opens.
            request(flowable, object : ApiSubscriber<JsonResult>() {
                override fun onNext(t: JsonResult?) {
                    Logger.json(t?.toJSONString())
                    startActivity<WebActivity>("hide_nav_bar" to true, "url" to item.getString("url"))
                }
            })
        } else {
            startActivity<WebActivity>("hide_nav_bar" to true, "url" to item?.getString("url"))
        }
    }

    // 设置全部已阅读
    private fun setAllRead() {
        val flowable = ApiManager.apiService.setAllRead(gardenJson?.getString("garden_id"), userJson?.getString("token"))
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                // Items, label, counter and badge are reset only when the list holds data.
                if (messageAdapter.data.isNotEmpty()) {
                    for (item in messageAdapter.data) {
                        item["is_read"] = "2"
                    }
                    getView()!!.tvMessageNum?.text = ""
                    messageAdapter.notifyDataSetChanged()
                    unreadCount = 0
                    EventBus.getDefault().post(SetBadgeEvent("ylyw://tabbar/message", 0))
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetBadge(setBadgeEvent: SetBadgeEvent) {
        // SetBadgeEvent is shared across tabs; only the message tab name is handled here. This
        // fragment's own posts also arrive here and update the count label and the all-read
        // button.
        if (setBadgeEvent.name != "ylyw://tabbar/message") {
            return
        }
        if (setBadgeEvent.num == 0) {
            getView()?.tvMessageNum?.text = ""
            getView()?.tvAllRead?.visibility = View.GONE
        } else {
            getView()?.tvMessageNum?.text = "（${setBadgeEvent.num}）"
            getView()?.tvAllRead?.visibility = View.VISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessage(newMessageEvent: NewMessageEvent) {
        loadFirst()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshUnread(refreshUnreadEvent: RefreshUnreadEvent) {
        loadUnreadCount()
    }

    // 获取未读数量，有未读时加载最新消息
    private fun loadUnreadCount() {
        val flowable = ApiManager.apiService.messageCount(gardenJson?.getString("garden_id"), userJson?.getString("token"))
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                // getIntValue yields 0 when "count" is missing; num is null only when the result
                // or "company" is absent, and then the badge is left as it is.
                val num = t?.getJSONObject("company")?.getIntValue("count")
                if (num != null) {
                    unreadCount = num
                    EventBus.getDefault().post(SetBadgeEvent("ylyw://tabbar/message", num))
                    // New messages are fetched only when something is unread.
                    if (num > 0) {
                        loadFirst()
                    }
                }
            }
        })
    }

    private fun loadFirst() {
        // Requests page 0 (not 1 like refresh) and merges the result ahead of the current list
        // instead of replacing it, so loaded pages and scroll position survive.
        val flowable = ApiManager.apiService.messageList(0, limit, gardenJson?.getString("garden_id"), userJson?.getString("token"))
        request(flowable, object : ApiSubscriber<JsonResult>() {
            override fun onNext(t: JsonResult?) {
                Logger.json(t?.toJSONString())
                val list = t?.getJSONObject("company")?.getJSONArray("data")
                val dataList = ArrayList<JSONObject>()
                if (list != null) {
                    for (i in 0 until list.size) {
                        dataList.add(list.getJSONObject(i))
                    }
                }
                if (messageAdapter.data.isEmpty()) {
                    messageAdapter.setNewData(dataList)
                    return
                }
                val firstItem = messageAdapter.data[0]
                // Finds the current top message in the fresh list and prepends only what comes
                // before it. E.g. top id "7", fetched ids [9, 8, 7, ...] gives i = 2, so [9, 8]
                // are inserted.
                for ((i, item) in dataList.withIndex()) {
                    if (item.getString("id") == firstItem.getString("id")) {
                        messageAdapter.addData(0, dataList.subList(0, i))
                        // Jumps to the top only while the fragment is stopped or hidden, so a
                        // visible list is not moved under the user.
                        if (!started || !userVisibleHint) {
                            getView()!!.rvMessage?.scrollToPosition(0)
                        }
                        return
                    }
                }
                // The current top id was not among the fetched items, so the whole fetched list is
                // prepended.
                messageAdapter.addData(0, dataList)
            }
        })
    }

}
