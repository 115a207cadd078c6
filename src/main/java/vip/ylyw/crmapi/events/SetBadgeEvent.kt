/*
 * Immutable name and count pair; data-class equality compares both values.
 */
package vip.ylyw.crmapi.events

data class SetBadgeEvent(val name: String, val num: Int)
