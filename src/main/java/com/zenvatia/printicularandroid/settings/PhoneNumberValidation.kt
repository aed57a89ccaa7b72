package com.zenvatia.printicularandroid.settings

/**
 * Checks contact phone numbers by the rules of the order's country.
 */
object PhoneNumberValidation {

    /**
     * Keeps the digits only, e.g. "(555) 123-4567" gives "5551234567".
     */
    fun normalizeNumber(phoneNumber: String): String = phoneNumber.filter { it.isDigit() }

    /**
     * US and Canada take 10 digits (or 11 starting with 1), South Africa 10 starting with 0 (or 11
     * starting with 27); other countries 7 to 15 digits. The print service does not change the rule.
     */
    @Suppress("UNUSED_PARAMETER")
    fun validate(printServiceId: Int, countryCode: String, phoneNumber: String): Boolean {
        if (phoneNumber.isEmpty() || !phoneNumber.all { it.isDigit() }) return false
        return when (countryCode.uppercase()) {
            "US", "CA" -> phoneNumber.length == 10 || (phoneNumber.length == 11 && phoneNumber.startsWith("1"))
            "ZA" -> (phoneNumber.length == 10 && phoneNumber.startsWith("0")) || (phoneNumber.length == 11 && phoneNumber.startsWith("27"))
            else -> phoneNumber.length in 7..15
        }
    }
}
