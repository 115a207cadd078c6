/*
 * Hosts a Cordova web view inside an inflated layout with a toolbar, and forwards Fragment
 * lifecycle, activity-result and permission callbacks to that web view and its Cordova interface.
 * onCreate reads the launch URL and config.xml settings and builds the interface. onCreateView
 * then builds and initializes a new web view. The launch URL loads only once a web view exists and
 * the fragment is marked user-visible, whichever of those two happens last. EventBus login, logout
 * and custom events become JavaScript events in the page, and fragment arguments set the toolbar's
 * visibility, title and colors.
 */
package vip.ylyw.crmapi.fragments

import android.app.Instrumentation
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.LOG
import org.apache.cordova.PluginEntry
import org.apache.cordova.registerEvents
import org.apache.cordova.sendJavascriptEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONException
import org.json.JSONObject

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.events.LoginEvent
import vip.ylyw.crmapi.events.LogoutEvent
import vip.ylyw.crmapi.events.WebCustomEvent
import vip.ylyw.crmapi.views.textview.IconFontTextView

open class CordovaFragment : Fragment() {
    private val TAG = "CordovaFragment"

    /**
     * Set by createViews and returned from onCreateView; a new view is inflated every time
     * onCreateView runs.
     */
    private var contentView: View? = null
    /**
     * Mirrors the last setUserVisibleHint value and gates the first URL load in both
     * setUserVisibleHint and onViewCreated.
     */
    private var visible = false

    // The webview for our app
    private var appView: CordovaWebView? = null
    /**
     * Read from config.xml in loadConfig and passed to the web view's init.
     */
    private var pluginEntries: ArrayList<PluginEntry>? = null

    private var cordovaInterface: CordovaInterfaceImpl? = null
    private var preferences: CordovaPreferences? = null
    /**
     * May stay null when neither the arguments nor the saved state hold a "url" entry.
     */
    private var launchUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below receive
        // events between those two calls.
        EventBus.getDefault().register(this)
        // The "url" argument takes precedence, and the saved state is used only when the arguments
        // lack it.
        launchUrl = arguments?.getString("url") ?: savedInstanceState?.getString("url")
        // Must run before the log level is set and before any web view is created, because both
        // read preferences.
        loadConfig()
        // Falls back to "ERROR" when config.xml sets no loglevel.
        LOG.setLogLevel(preferences?.getString("loglevel", "ERROR"))
        super.onCreate(savedInstanceState)
        cordovaInterface = makeCordovaInterface()
        // Restores saved interface state only when the fragment is being recreated.
        if (savedInstanceState != null) {
            cordovaInterface?.restoreInstanceState(savedInstanceState)
        }
    }

    /**
     * Parses config.xml from the context, attaches the fragment arguments as the preferences
     * bundle, and keeps the plugin entries for later init.
     */
    private fun loadConfig() {
        val configXmlParser = ConfigXmlParser()
        configXmlParser.parse(context)
        preferences = configXmlParser.preferences
        preferences?.setPreferencesBundle(arguments)
        pluginEntries = configXmlParser.pluginEntries
    }

    private fun makeCordovaInterface(): CordovaInterfaceImpl {
        // Routes messages sent to the interface through this fragment's onMessage.
        return object : CordovaInterfaceImpl(activity) {
            override fun onMessage(id: String, data: Any): Any? {
                return this@CordovaFragment.onMessage(id, data)
            }
        }
    }

    /**
     * Handles only the "onReceivedError" and "exit" ids and returns null for every id.
     */
    fun onMessage(id: String, data: Any): Any? {
        if ("onReceivedError" == id) {
            val d = data as JSONObject
            try {
                // A missing key throws JSONException, which is only printed, so the error is then
                // ignored.
                val errorCode = d.getInt("errorCode")
                val description = d.getString("description")
                val url = d.getString("url")
                onReceivedError(errorCode, description, url)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else if ("exit" == id) {
            activity?.finish()
        }
        return null
    }

    fun onReceivedError(errorCode: Int, description: String, failingUrl: String) {
        val errorUrl: StringBuilder
        // If errorUrl specified, then load it
        val errorUrlPreference = preferences?.getString("errorUrl", null)
        // Falls back to the error dialog path when no errorUrl preference is set, when the error
        // page itself failed, or when there is no web view.
        if (errorUrlPreference == null || failingUrl == errorUrlPreference || appView == null) {
            // If not, then display error dialog
            val exit = errorCode != WebViewClient.ERROR_HOST_LOOKUP
            activity?.runOnUiThread {
                if (exit) {
                    appView?.view?.visibility = View.GONE
                    // displayError only logs, so here the user sees the hidden web view and no
                    // dialog.
                    displayError("Application Error",
                            "$description ($failingUrl)", "OK", exit)
                }
            }
        } else {
            // For example, errorUrl "E" and failing URL "a b" produce "E?url=a+b", because
            // URLEncoder encodes spaces as '+'.
            errorUrl = StringBuilder(errorUrlPreference)
            try {
                errorUrl.append("?url=" + URLEncoder.encode(failingUrl, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // Load URL on UI thread
            // Skips the load when the failing URL already begins with the built error URL, so a
            // failing error page is not reloaded again.
            if (!failingUrl.startsWith(errorUrl.toString()) && appView != null) {
                activity?.runOnUiThread {
                    (appView?.view as WebView).stopLoading()
                    // Loads the error page in the web view itself (openExternal false) and clears
                    // history (clearHistory true).
                    appView?.showWebPage(errorUrl.toString(), false, true, null)
                }
            }
        }
    }

    /**
     * Logs the title and message on the UI thread; the activity is finished only if logging itself
     * throws.
     */
    private fun displayError(title: String, message: String, button: String, exit: Boolean) {
        activity?.runOnUiThread {
            try {
                Log.e(TAG, "displayError title = $title, message = $message")
            } catch (e: Exception) {
                activity?.finish()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Each call releases any previous web view and builds a new one, so contentView is set
        // before it is returned.
        initView()
        return contentView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads only when visible and nothing is loaded yet, which covers the case where
        // setUserVisibleHint(true) ran before the web view existed.
        if (visible && TextUtils.isEmpty(appView?.url)) {
            appView?.loadUrlIntoView(launchUrl, true)
        }
        arguments?.getBoolean("hide_nav_bar", false)?.let {
            if (it) {
                val toolbar = requireView().findViewById<LinearLayout>(R.id.toolbar)
                toolbar?.visibility = View.GONE
            }
        }
        // INVISIBLE here also disables the back handler below, which acts only when tvBack is
        // VISIBLE.
        arguments?.getBoolean("hide_back", false)?.let {
            if (it) {
                val tvBack = requireView().findViewById<IconFontTextView>(R.id.tvBack)
                tvBack?.visibility = View.INVISIBLE
            }
        }
        arguments?.containsKey("nav_bar_title")?.let {
            if (it) {
                val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle?.text = arguments?.getString("nav_bar_title", "")
            }
        }
        arguments?.containsKey("nav_bar_color")?.let {
            if (it) {
                // Color.parseColor throws on a malformed color string; the catch keeps the
                // layout's default background.
                try {
                    val toolbar = requireView().findViewById<LinearLayout>(R.id.toolbar)
                    toolbar?.setBackgroundColor(
                            Color.parseColor(arguments?.getString("nav_bar_color", "#3c3c3c")))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        arguments?.containsKey("nav_bar_title_color")?.let {
            if (it) {
                try {
                    val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                    tvTitle?.setTextColor(Color.parseColor(arguments?.getString("nav_bar_title_color", "#ffffff")))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        requireView().findViewById<IconFontTextView>(R.id.tvBack).onClick {
            // Instrumentation's sync key methods must not run on the main thread, so the simulated
            // back press runs in a background task.
            doAsync {
                val tvBack = requireView().findViewById<IconFontTextView>(R.id.tvBack)
                if (tvBack.visibility == View.VISIBLE) {
                    // Simulate a hardware back press
                    Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                }
            }
        }
    }

    /**
     * Can be called before onCreateView, when appView is still null; in that case the load waits
     * for onViewCreated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        visible = isVisibleToUser
        if (visible && TextUtils.isEmpty(appView?.url)) {
            appView?.loadUrlIntoView(launchUrl, true)
        }
    }

    private fun initView() {
        // Order matters: createViews needs appView, init runs only once per web view, and plugins
        // are told the plugin manager only after init. A recreated view first releases the old one.
        appView?.handleDestroy()
        appView = makeWebView()
        createViews()
        // Guards init so it runs only once per web view instance.
        if (!appView!!.isInitialized) {
            appView!!.init(cordovaInterface, pluginEntries, preferences)
        }
        cordovaInterface?.let {
            it.onCordovaInit(appView!!.pluginManager)
        }
    }

    /**
     * Construct the default web view object.
     */
    private fun makeWebView(): CordovaWebView? {
        return CordovaWebViewImpl(makeWebViewEngine())
    }

    private fun makeWebViewEngine(): CordovaWebViewEngine {
        return CordovaWebViewImpl.createEngine(activity, preferences)
    }

    /**
     * Create the cordova view and place it in the fragment layout. Sets contentView.
     */
    protected fun createViews() {
        appView!!.view.id = 100
        appView!!.view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Inflated with no parent, so the web view's own layout params set above decide its size
        // inside root.
        contentView = layoutInflater.inflate(R.layout.activity_cordova, null, false)

        (contentView?.findViewById<ViewGroup>(R.id.root) as ViewGroup).addView(appView!!.view)
        // Gives the web view focus so that key and touch input reach the page.
        appView!!.view.requestFocusFromTouch()
    }

    override fun onStart() {
        super.onStart()
        appView?.handleStart()
    }


    override fun onResume() {
        super.onResume()
        // Passes true as keepRunning, so the web view is told to keep running across pauses.
        appView?.handleResume(true)
    }


    override fun onPause() {
        super.onPause()
        // Passes true as keepRunning, matching handleResume.
        appView?.handlePause(true)
    }


    override fun onStop() {
        super.onStop()
        appView?.handleStop()
    }

    override fun onDestroy() {
        // Unregisters before teardown so that no events arrive while the web view is being
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        appView?.handleDestroy()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Stores the request code in the interface so that the later result can be routed to the
        // plugin that asked for it.
        cordovaInterface?.setActivityResultRequestCode(requestCode)
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        LOG.d(TAG, "Incoming Result. Request code = $requestCode")
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwarded after super, so the interface can deliver the result to the waiting plugin.
        cordovaInterface?.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        try {
            // Forwards permission results to the interface; an invalid-parameter JSONException is
            // only logged.
            cordovaInterface?.onRequestPermissionResult(requestCode, permissions, grantResults)
        } catch (e: JSONException) {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid")
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(loginEvent: LoginEvent) {
        // appView is null until the first onCreateView, so login events that arrive earlier are
        // dropped.
        if (appView is CordovaWebViewImpl) {
            (appView as CordovaWebViewImpl).sendJavascriptEvent("userlogin")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(logoutEvent: LogoutEvent) {
        // Mirrors onLoginEvent, sending "userlogout" to the page.
        if (appView is CordovaWebViewImpl) {
            (appView as CordovaWebViewImpl).sendJavascriptEvent("userlogout")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebCustomEvent(webCustomEvent: WebCustomEvent) {
        // Skips empty event names and any event the page has not registered, so only events
        // present in registerEvents reach JavaScript.
        if (webCustomEvent.event.isNotEmpty() && appView is CordovaWebViewImpl) {
            val registerEvents = (appView as CordovaWebViewImpl).registerEvents
            if (registerEvents != null && registerEvents.contains(webCustomEvent.event)) {
                (appView as CordovaWebViewImpl).sendJavascriptEvent(webCustomEvent.event)
            }
        }
    }
}
