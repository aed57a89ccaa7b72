package com.zenvatia.printicularandroid.util

import com.zenvatia.printicularandroid.extensions.isValidEmailAddress

/**
 * Checks of what the user types into the account screens.
 */
object UserAccountUtils {

    fun isNotValidEmail(email: String): Boolean = !email.isValidEmailAddress()
}
