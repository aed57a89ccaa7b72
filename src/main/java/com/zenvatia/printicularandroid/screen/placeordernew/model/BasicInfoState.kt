package com.zenvatia.printicularandroid.screen.placeordernew.model

/**
 * The contact details last checked on the place-order screen: each value is kept only while it is
 * valid, null otherwise.
 */
object BasicInfoState {
    var validName: Boolean = false
    var name: String? = null
    var validSurName: Boolean = false
    var surName: String? = null
    var validEmail: Boolean = false
    var email: String? = null
    var validPhone: Boolean = false
    var phone: String? = null
}
