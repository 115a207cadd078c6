/*
 * Initializes app-wide libraries once per process at startup and keeps a static reference to the
 * application instance. The companion's app is set at the start of onCreate, and context just
 * returns it, so both are null until then. After the libraries are set up, onCreate looks up the
 * current process name. On Android P and above, any process other than the main one gets a WebView
 * data directory suffix, because WebView there cannot share one data directory across processes.
 */
package vip.ylyw.crmapi

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.support.multidex.MultiDexApplication
import android.webkit.WebView

import cn.jpush.android.api.JPushInterface

import com.facebook.drawee.backends.pipeline.Fresco
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.bugly.crashreport.CrashReport
import com.cydatra.crmapi.eventbus.MyEventBusIndex
import org.greenrobot.eventbus.EventBus

open class App : MultiDexApplication() {
    companion object {
        /**
         * Set in onCreate and never cleared in this code; reads before the application's onCreate
         * see null.
         */
        var app: App? = null
        val context: App? get() = app
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // Installs the default EventBus with the generated subscriber index; EventBus throws if a
        // default instance already exists, so this must run before any EventBus.getDefault() call.
        EventBus.builder().addIndex(MyEventBusIndex()).installDefaultEventBus()
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        // This adapter's isLoggable always returns false, so Logger writes nothing to logcat; only
        // the disk adapter added next records messages.
        Logger.addLogAdapter(object : AndroidLogAdapter() {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
        Logger.addLogAdapter(DiskLogAdapter())
        Fresco.initialize(this)
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        FileDownloader.setupOnApplicationOnCreate(this)

        // Processes other than the main one get their own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(this)
            // The main process is named after the package, so a mismatch marks a secondary
            // process.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    /**
     * Matches Process.myPid() against ActivityManager's running app processes; returns null for a
     * null context or when no entry matches.
     */
    private fun getProcessName(context: Context?): String? {
        context ?: return null

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfoList = manager.runningAppProcesses
        for (processInfo in processInfoList) {
            if (processInfo.pid == Process.myPid()) {
                return processInfo.processName
            }
        }

        return null
    }
}
