package vip.ylyw.crmapi.api

import com.ralbevex.webapi.core.ApiSubscriber
import com.ralbevex.webapi.core.WebApi
import com.ralbevex.webapi.exception.ApiException
import org.greenrobot.eventbus.EventBus
import retrofit2.HttpException
import vip.ylyw.crmapi.App
import vip.ylyw.crmapi.events.LoginInvalidEvent
import vip.ylyw.crmapi.extensions.toast

/**
 * The CRM server's client. The base URL is the setting crm.api.url (a system property).
 */
object ApiManager {
    /**
     * Read once, when ApiManager is first used; setting the property later has no effect.
     */
    val webApi = WebApi(System.getProperty("crm.api.url") ?: "http://crm.vendor.example/")
    val apiService: ApiService = webApi.create(ApiService::class.java)

    /**
     * The listener is installed only once something touches ApiManager.
     */
    init {
        // HTTP 401 means the token is no longer valid: the screens log out on LoginInvalidEvent.
        ApiSubscriber.setOnErrorListener { e ->
            when {
                e is HttpException && e.code() == 401 -> EventBus.getDefault().post(LoginInvalidEvent())
                // A failed result whose msg is null gets the generic server-error text.
                e is ApiException -> App.context?.toast(e.message ?: "服务器错误")
                else -> App.context?.toast("网络连接失败，请稍后重试")
            }
        }
    }
}
