/*
 * Data class holding one mutable event string that can be omitted when constructing.
 */
package vip.ylyw.crmapi.events

data class WebCustomEvent(var event: String = "")
