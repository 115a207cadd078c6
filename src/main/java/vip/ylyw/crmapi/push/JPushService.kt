/*
 * Registers JPush's common service under an app-owned subclass, unchanged.
 */
package vip.ylyw.crmapi.push

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService()
