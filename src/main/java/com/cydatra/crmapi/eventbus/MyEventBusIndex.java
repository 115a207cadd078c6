/*
 * Supplies EventBus with a prebuilt lookup from each subscriber class to its event handler
 * methods. A static block fills one shared map through putIndex once, when the class loads, and
 * getSubscriberInfo only reads it afterwards. Every entry delivers on the main thread. Every entry
 * also sets the superclass-check flag to true, so EventBus also walks up each class's parents for
 * more handlers.
 */
package com.cydatra.crmapi.eventbus;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** Subscriber index mapping each subscriber class to its subscribed event methods. */
public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, so a lookup for a subclass not listed here returns null
     * rather than its parent's entry.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Each pair of method name and event class is matched against the subscriber class by
        // name, so renaming a handler or changing its parameter type requires updating the
        // matching string here.
        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.fragments.CordovaFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoginEvent", vip.ylyw.crmapi.events.LoginEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLogoutEvent", vip.ylyw.crmapi.events.LogoutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onWebCustomEvent", vip.ylyw.crmapi.events.WebCustomEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.activities.LoginActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPickGarden", vip.ylyw.crmapi.events.GardenPickEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.activities.BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoginInvalid", vip.ylyw.crmapi.events.LoginInvalidEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.activities.ForgotPasswordActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onResetPassword", vip.ylyw.crmapi.events.ResetPasswordEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.fragments.MessageFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSetBadge", vip.ylyw.crmapi.events.SetBadgeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNewMessage", vip.ylyw.crmapi.events.NewMessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRefreshUnread", vip.ylyw.crmapi.events.RefreshUnreadEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.activities.WebActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoginEvent", vip.ylyw.crmapi.events.LoginEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLogoutEvent", vip.ylyw.crmapi.events.LogoutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onWebCustomEvent", vip.ylyw.crmapi.events.WebCustomEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRouter", vip.ylyw.crmapi.events.RouterEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.activities.GardenPickerActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPickGarden", vip.ylyw.crmapi.events.GardenPickEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.fragments.IndexFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshHomeMenu", vip.ylyw.crmapi.events.RefreshHomeMenuEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(vip.ylyw.crmapi.activities.MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRouter", vip.ylyw.crmapi.events.RouterEvent.class, ThreadMode.MAIN, -1, false),
            new SubscriberMethodInfo("onSetBadge", vip.ylyw.crmapi.events.SetBadgeEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * A second entry for the same class would silently replace the first, because the map key is
     * the subscriber class itself.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        return SUBSCRIBER_INDEX.get(subscriberClass);
    }
}
