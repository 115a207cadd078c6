/*
 * Builds the main screen from the JSON array in the "menus" extra. Each entry gets a tab view in
 * llTabBar and a page in the ViewPager at the same position, so tab i, page i and menus[i] line
 * up. The three fixed tabbar pages map to native fragments, and any other page string becomes a
 * CordovaFragment. The "tabbar" extra, onNewIntent, RouterEvent and SetBadgeEvent all find a tab
 * by its page string through indexOf. Whenever the pager changes page, markTab recolours the
 * labels.
 */
package vip.ylyw.crmapi.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_tab.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.events.RouterEvent
import vip.ylyw.crmapi.events.SetBadgeEvent
import vip.ylyw.crmapi.extensions.logout
import vip.ylyw.crmapi.fragments.CordovaFragment
import vip.ylyw.crmapi.fragments.IndexFragment
import vip.ylyw.crmapi.fragments.MessageFragment
import vip.ylyw.crmapi.fragments.MineFragment

/**
 * The garden's main screen: one bottom tab and one page per item of the "menus" extra (the
 * server's rootPages, each {"name","page"}).
 */
class MainActivity : BaseActivity() {

    private var menus = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // If parsing yields null, the array is empty, and no tabs or pages are built.
        menus = JSON.parseArray(intent?.getStringExtra("menus")) ?: JSONArray()
        for (i in 0 until menus.size) {
            val tab = layoutInflater.inflate(R.layout.item_tab, llTabBar, false)
            tab.tvTabName.text = menus.getJSONObject(i).getString("name")
            // The click captures this loop's i, so each tab selects the page at its own position;
            // the pager listener then recolours the labels.
            tab.onClick { viewPager.currentItem = i }
            llTabBar.addView(tab)
        }
        // Every page stays alive, so the message tab keeps counting while another tab is shown.
        viewPager.offscreenPageLimit = Math.max(1, menus.size)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Fires for every page change, including those made by selectTab and tab clicks,
                // so the label colours follow the pager.
                markTab(position)
            }
        })
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = menus.size

            override fun getItem(position: Int) = createPage(menus.getJSONObject(position))
        }
        // ViewPager does not report its initial page to the listener, so the first tab is coloured
        // here.
        markTab(0)
        // Runs after the adapter is set; an absent or unknown tabbar value leaves page 0 selected.
        selectTab(intent?.getStringExtra("tabbar"))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        selectTab(intent?.getStringExtra("tabbar"))
    }

    /**
     * Any page that is not one of the three fixed tabbar pages is used as the CordovaFragment's
     * url, with the menu name as its title and no back button.
     */
    private fun createPage(menu: JSONObject): Fragment = when (menu.getString("page")) {
        "ylyw://tabbar/index" -> IndexFragment()
        "ylyw://tabbar/message" -> MessageFragment()
        "ylyw://tabbar/mine" -> MineFragment()
        else -> CordovaFragment().apply {
            arguments = Bundle().apply {
                putString("url", menu.getString("page"))
                putString("nav_bar_title", menu.getString("name"))
                putBoolean("hide_back", true)
            }
        }
    }

    /**
     * The index of the tab whose page equals page, or null.
     */
    private fun indexOf(page: String?) = (0 until menus.size).firstOrNull { menus.getJSONObject(it).getString("page") == page }

    /**
     * indexOf returns null for an unknown page, so the current tab stays unchanged.
     */
    private fun selectTab(page: String?) {
        indexOf(page)?.let { viewPager.currentItem = it }
    }

    private fun markTab(position: Int) {
        for (i in 0 until llTabBar.childCount) {
            // The tab at position gets the first colour and every other tab the second, so only
            // one label is highlighted at a time.
            llTabBar.getChildAt(i).tvTabName.setTextColor(Color.parseColor(if (i == position) "#ff8f1e" else "#3c3c3c"))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetBadge(event: SetBadgeEvent) {
        // The badge's tab is found by page string, not by display name, so event.name must hold a
        // menu's page; an unknown page does nothing. For example, num 3 shows "3", while num 0 or
        // below hides the badge.
        indexOf(event.name)?.let { llTabBar.getChildAt(it).tvBadge }?.apply {
            text = event.num.toString()
            visibility = if (event.num > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs after WebActivity's router (priority 0): a route it already took is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    fun onRouter(event: RouterEvent) {
        // Setting invoked first means any subscriber that checks the flag after this one skips the
        // event.
        if (event.invoked) return
        event.invoked = true
        val page = event.page
        when {
            // Tabbar routes select a tab. Routes starting with "http" (which includes https) open
            // WebActivity. Anything else goes out as an implicit intent with the custom action.
            page.startsWith("ylyw://tabbar") -> selectTab(page)
            page.startsWith("http") -> startActivity<WebActivity>("url" to page)
            else -> {
                val intent = Intent("android.intent.action.YLYW", Uri.parse(page))
                // Starting an intent that no activity resolves would throw, so an unmatched route
                // is only logged.
                if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                    Logger.d("route page not found!")
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * When the login is no longer valid on this screen, the user is logged out through the logout
     * extension.
     */
    override fun invokeLoginInvalid() {
        logout()
    }
}
