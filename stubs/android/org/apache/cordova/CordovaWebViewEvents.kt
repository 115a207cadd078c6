// Stand-in for the members this app calls on CordovaWebViewImpl that stock Cordova 9.1.0 lacks or keeps private.
package org.apache.cordova

import java.util.WeakHashMap

private val registeredEvents = WeakHashMap<CordovaWebViewImpl, MutableSet<String>>()

/**
 * The event names the page registered on this web view.
 */
val CordovaWebViewImpl.registerEvents: Set<String>?
    get() = registeredEvents[this]

fun CordovaWebViewImpl.registerEvent(name: String) {
    registeredEvents.getOrPut(this) { LinkedHashSet() }.add(name)
}

fun CordovaWebViewImpl.removeEvent(name: String) {
    registeredEvents[this]?.remove(name)
}

/**
 * Fires a document event in the page through the CoreAndroid plug-in.
 */
fun CordovaWebViewImpl.sendJavascriptEvent(event: String) {
    (pluginManager?.getPlugin(CoreAndroid.PLUGIN_NAME) as CoreAndroid?)?.fireJavascriptEvent(event)
}
