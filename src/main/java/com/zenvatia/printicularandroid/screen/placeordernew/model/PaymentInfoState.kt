package com.zenvatia.printicularandroid.screen.placeordernew.model

import com.google.android.gms.wallet.PaymentsClient
import com.stripe.android.model.CardParams

/**
 * The payment chosen on the place-order screen: how the card is paid, the last valid card
 * entered, whether to remember it, and the Google Pay client.
 */
object PaymentInfoState {
    enum class PaymentType {
        GOOGLE_PAY,
        SIMPLY_BLU,
        STRIPE
    }

    var customerId: String? = null
    var paymentType: PaymentType = PaymentType.STRIPE
    var useSimplyBlu: Boolean = false
    var rememberCard: Boolean = false
    var useGooglePay: Boolean = false
    var card: CardParams? = null
    var paymentClient: PaymentsClient? = null
}
