/*
 * Shows the launch screen: once per day it checks the server for a newer version, and otherwise
 * moves on to the user agreement and then to login or garden navigation. The control path runs
 * onCreate, then either showNewVersion or goOn, then the agreement dialog or a direct onAccept,
 * then the route chosen by login state. SharedPreferences-style cache keys carry state between
 * launches: a dated update-check flag and the agreement result. pickGarden is public and takes a
 * saveUserJson flag, so it can serve both the splash path (false) and a fresh-login path that
 * stores the user and posts LoginEvent.
 */
package vip.ylyw.crmapi.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.logger.Logger
import com.ralbevex.webapi.core.ApiSubscriber
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.custom.async
import org.jetbrains.anko.startActivity
import vip.ylyw.crmapi.api.ApiManager
import vip.ylyw.crmapi.api.models.results.JsonResult
import vip.ylyw.crmapi.events.LoginEvent
import vip.ylyw.crmapi.extensions.getCache
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.isLogin
import vip.ylyw.crmapi.extensions.isPickGarden
import vip.ylyw.crmapi.extensions.logout
import vip.ylyw.crmapi.extensions.putCache
import vip.ylyw.crmapi.extensions.setUser
import vip.ylyw.crmapi.extensions.toast
import vip.ylyw.crmapi.extensions.userJson
import vip.ylyw.crmapi.utils.SystemUtils
import vip.ylyw.crmapi.views.dialog.AgreementDialog
import vip.ylyw.crmapi.views.dialog.MessageDialog
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess

/**
 * The activity is its own AgreementDialog listener, so onAccept and onCancel below are the
 * agreement dialog's callbacks.
 */
class SplashActivity : BaseActivity(), AgreementDialog.Companion.OnMessageListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideBottomUIMenu()
        val format = SimpleDateFormat("yyyy-MM-dd")
        // The key embeds today's date, for example checkUpdate-2024-05-01, so a skip recorded by
        // onCancel only lasts until the date changes.
        if (getCache("checkUpdate-${format.format(Date())}") != "1") {
            val params: MutableMap<String, String> = HashMap()
            params["version"] = SystemUtils.getVersionName()
            ApiManager.webApi.requestWithAllData(
                    ApiManager.apiService.checkVersion(params),
                    object : ApiSubscriber<JsonResult?>() {
                        override fun onNext(result: JsonResult?) {
                            Logger.json(result?.toJSONString())
                            // A null result or a missing data object throws NullPointerException
                            // here rather than falling through to goOn.
                            val isUpdate = result?.getJSONObject("data")?.getIntValue("is_update")
                                    ?: throw NullPointerException()
                            // Any positive is_update offers the download. The URL may be null and
                            // is passed on unchecked.
                            if (isUpdate > 0) {
                                val downloadUrl = result.getJSONObject("data")?.getString("download")
                                showNewVersion(downloadUrl)
                            } else {
                                goOn()
                            }
                        }

                        // Any request failure still continues the launch, so the update check
                        // never blocks startup.
                        override fun onError(e: Throwable?) {
                            goOn()
                        }
                    }
            )
        } else {
            goOn()
        }
    }

    private fun showNewVersion(downloadUrl: String?) {
        val dialog = MessageDialog(this)
        dialog.acceptText = "更新"
        dialog.cancelText = "取消"
        dialog.dialogTitle = "升级提示"
        dialog.dialogMessage = "检查到有新版本，是否更新？"
        dialog.setCanceledOnTouchOutside(false)
        dialog.acceptDismiss = false
        dialog.onMessageListener = object : MessageDialog.Companion.OnMessageListener {
            override fun onAccept() {
                this@SplashActivity.toast("正在下载安装包")
                FileDownloader.getImpl().create(downloadUrl)
                        .setListener(object : FileDownloadListener() {
                            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                            }

                            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                            }

                            // The downloaded file path is handed to installApk on the UI thread.
                            // task is assumed non-null.
                            override fun completed(task: BaseDownloadTask?) {
                                this@SplashActivity.toast("下载成功，开始安装新版本")
                                runOnUiThread {
                                    SystemUtils.installApk(this@SplashActivity, task!!.targetFilePath)
                                }
                            }

                            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                            }

                            // This only shows a toast. goOn is not called here, so the splash
                            // stays on this screen.
                            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                                this@SplashActivity.toast("下载新版本安装包失败")
                            }

                            override fun warn(task: BaseDownloadTask?) {

                            }
                        }).start()
            }

            // Declining continues the launch and stores today's flag, so no further prompt appears
            // until the next date.
            override fun onCancel() {
                goOn()
                val format = SimpleDateFormat("yyyy-MM-dd")
                this@SplashActivity.putCache("checkUpdate-${format.format(Date())}", "1")
            }
        }
        dialog.show()
    }

    // 直接走后续流程：已同意协议则继续，否则弹出协议对话框
    fun goOn() {
        // A cached "1" skips the dialog and routes immediately.
        if (getCache("agreementResult") == "1") {
            onAccept()
        } else {
            val dialog = AgreementDialog(this)
            // Both buttons call back into this activity. Because the dialog cannot be cancelled,
            // one of them must be chosen.
            dialog.onMessageListener = this
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    private fun hideBottomUIMenu() {
        // API 12 to 18 can only hide the navigation bar. API 19 and later also hide the status bar
        // and use sticky immersive mode, so swiping reveals the bars only temporarily.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.HONEYCOMB_MR1..Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // lower api
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun invokeLoginInvalid() {
        logout()
    }

    /**
     * This waits two seconds off the main thread, then routes on the UI thread. Logged in with a
     * garden picked goes to enterGarden using the stored garden JSON. Logged in without one goes
     * to pickGarden. Not logged in opens LoginActivity.
     */
    override fun onAccept() {
        async {
            Thread.sleep(2000) // 延迟两秒
            this@SplashActivity.runOnUiThread {
                if (this@SplashActivity.isLogin()) {
                    if (this@SplashActivity.isPickGarden()) {
                        val garden = JSON.parseObject(this@SplashActivity.gardenJson())
                        this@SplashActivity.enterGarden(garden, null)
                    } else {
                        // saveUserJson is false because the user is already stored. If the account
                        // has no gardens, pickGarden returns false and the splash neither finishes
                        // nor navigates.
                        if (this@SplashActivity.pickGarden(
                                JSON.parseObject(this@SplashActivity.userJson()),
                                false
                            )
                        )
                            finish()
                    }

                } else {
                    startActivity<LoginActivity>()
                    finish()
                }
            }
        }
    }

    /**
     * Declining the agreement ends the whole process, not just this activity.
     */
    override fun onCancel() {
        exitProcess(0)
    }

    /**
     * 选择园区，返回选择的结果
     * @return true 已跳转到下一个界面，false 账号没有园区，未跳转
     */
    fun pickGarden(userJson: JSONObject?, saveUserJson: Boolean): Boolean {
        // A null userJson or a missing "garden" array is treated the same as an empty one.
        val gardenArr = userJson?.getJSONArray("garden")
        if (gardenArr == null || gardenArr.size < 1) {
            // The toast appears only on the saving path, so the splash call with false fails
            // silently.
            if (saveUserJson) {
                toast("您的账号未拥有园区")
            }
            return false
        } else {
            // The user is persisted and LoginEvent posted only when there is at least one garden.
            if (saveUserJson) {
                setUser(userJson.toJSONString())
                EventBus.getDefault().post(LoginEvent())
            }
            // With two or more gardens the user must choose one in the picker. With exactly one,
            // its JSON object at index 0 opens the detail screen directly.
            if (gardenArr.size > 1) {
                startActivity<GardenPickerActivity>(
                        "garden" to gardenArr.toJSONString(),
                        "hideReturn" to true
                )
            } else {
                startActivity<GardenDetailActivity>(
                        "garden" to gardenArr.getJSONObject(0).toJSONString(),
                        "hideReturn" to true
                )
            }
        }
        return true
    }
}
