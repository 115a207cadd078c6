/*
 * Gives the page the stored user token and garden id, and stores a user record the page sends.
 * user_state parses the JSON text from userJson and gardenJson with fastjson. It returns both
 * fields in one JSON string. save_user passes the first argument object to setUser as JSON text.
 */
package vip.ylyw.crmapi.cordova

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import vip.ylyw.crmapi.App
import vip.ylyw.crmapi.extensions.gardenJson
import vip.ylyw.crmapi.extensions.setUser
import vip.ylyw.crmapi.extensions.userJson

/**
 * 登录相关操作
 */
open class UserPlugin : CordovaPlugin() {
    override fun execute(action: String?, args: CordovaArgs?, callbackContext: CallbackContext?): Boolean {
        try {
            Logger.d("action = $action")
            if ("user_state" == action) {
                val userTemp = App.context?.userJson()
                val gardenTemp = App.context?.gardenJson()
                val result = JSONObject()
                // The token keeps its parsed type, while garden_id is read as a string. fastjson's
                // toJSONString leaves out entries whose value is null by default, so a missing
                // record drops its key from the result.
                result["user_token"] = JSON.parseObject(userTemp)?.get("token")
                result["user_garden_id"] = JSON.parseObject(gardenTemp)?.getString("garden_id")
                callbackContext?.success(result.toJSONString())
                return true
            } else if ("save_user" == action) {
                // The argument is an org.json object, and its toString output is the text handed
                // to setUser.
                App.context?.setUser(args?.getJSONObject(0)?.toString())
                callbackContext?.success()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This is reached for other actions or after an exception.
        return super.execute(action, args, callbackContext)
    }
}
