/*
 * Stateless marker class with no fields; its type alone carries meaning.
 */
package vip.ylyw.crmapi.events

class RefreshHomeMenuEvent
