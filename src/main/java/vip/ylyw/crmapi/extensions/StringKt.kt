package vip.ylyw.crmapi.extensions

/**
 * A mainland mobile number: 11 digits starting with 1.
 */
fun String.isPhoneNumber() = matches(Regex("1\\d{10}"))
