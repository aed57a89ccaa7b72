package com.zenvatia.printicularandroid.analytics

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.DialogData

/**
 * What the app reports about itself: screens, events, errors, cart changes, dialogs and user
 * properties. Events and errors are grouped by category and sub-category.
 */
interface AnalyticsInterface {

    enum class Category {
        STATE,
        CONFIGURATION,
        DEBUG,
        USER_INTERACTION
    }

    enum class SubCategory {
        INFO,
        REMOTE_CONFIG,
        LOCAL_CONFIG,
        ACCOUNT,
        CART,
        EDIT,
        NAVIGATION,
        ORDER,
        SOCIAL,
        TMOBILE
    }

    fun logScreen(screenName: String)

    fun logEvent(
        category: Category,
        subCategory: SubCategory,
        action: String,
        label: String? = null,
        value: Number? = null,
        pageClass: String? = null
    )

    /**
     * An event about a failure, with the error's code and message.
     */
    fun logEvent(
        category: Category,
        subCategory: SubCategory,
        action: String,
        label: String? = null,
        value: Number? = null,
        errorCode: String?,
        errorMessage: String?
    )

    fun logError(event: String, pageGroup: String?, pageClass: Any?, errorCode: String?, errorDescription: String?)

    fun logAddToCart(product: IProduct?)

    fun logRemoveFromCart(product: IProduct?)

    fun logSelectCountry(countryCode: String?)

    fun logSearch(searchTerm: String)

    fun logDialog(dialogData: DialogData)

    fun dismissDialog(dialogData: DialogData)

    fun setUserProperty(name: String, value: String?)
}
