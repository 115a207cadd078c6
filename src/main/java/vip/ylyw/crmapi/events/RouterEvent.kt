package vip.ylyw.crmapi.events

/**
 * Both fields are mutable, so any holder of the instance can change them.
 */
data class RouterEvent(
        /**
         * page: route path
         */
        var page: String,
        var invoked: Boolean
)
