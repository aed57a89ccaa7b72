/*
 * Declares the interfaces of the place-order screen: the screen's view and presenter, and four
 * sections (store and pickup, contact details, payment, upsell), each with a view and presenter
 * pair. Every section view extends OrderSectionView. Its listener is how a section tells the
 * screen the order changed, and its updateViews lets the screen make a section show its errors and
 * take focus. The screen presenter's suspend calls load the confirmation content, run a dry run of
 * the order, pay and post it.
 */
package com.zenvatia.printicularandroid.screen.placeordernew

import android.content.SharedPreferences
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import cards.pay.paycardsrecognizer.sdk.Card
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.core.BaseView
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.settings.IPrintServiceSettings
import java.util.Locale

/**
 * Contract of the place-order screen: the screen itself, and its sections (contact details, store
 * and pickup time, payment, upsell), each a view with its presenter.
 */
interface PlaceOrderNewContract {

    interface View : BaseView {
        fun showTotals(order: V2Order)
        fun showPlaceOrderProgress()
        fun hidePlaceOrderProgress()
        fun goToUploadScreen()
        fun goToConfirmationScreen(order: V2Order)
        fun showPaymentDeclined()
    }

    /**
     * isOrderDetailsValid is the only call here, besides subscribe and unsubscribe, that doesn't
     * suspend, so it can be checked straight from a click.
     */
    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        suspend fun loadConfirmationContent()
        suspend fun dryRun()
        fun isOrderDetailsValid(): Boolean
        suspend fun pay()
        suspend fun postOrder()
    }

    /**
     * A section that changes the order tells the screen through the listener, so the totals can be
     * priced again; updateViews lets the screen ask it to show its errors.
     */
    interface OrderSectionView {
        /**
         * Nullable, so a section may have no listener and must allow for that when the order
         * changes.
         */
        var orderChangingEventOccurredListener: ((Boolean, Boolean) -> Unit)?
        fun setOrderChangingEventListener(unit: (Boolean, Boolean) -> Unit)
        /**
         * showErrors is a separate flag so the screen can refresh a section without marking its
         * fields.
         */
        fun updateViews(showErrors: Boolean, viewToRequestFocus: Int)
    }

    interface StoreInfoView : OrderSectionView {
        fun showStoreLoadingView()
        fun setSelectedStoreDetails()
        fun showSelectedStoreView()
        fun updateMapView()
        fun showNoSelectedStoreView()
        /**
         * Of the three pickup wordings, only the default one takes a date; today and tomorrow take
         * just the time.
         */
        fun setPickUpStringAsToday(time: String)
        fun setPickUpStringAsTomorrow(time: String)
        fun setPickUpStringAsDefault(date: String, time: String)
        fun hideEditStoreView()
        fun showEditStoreView()
    }

    interface StoreInfoPresenter {
        /**
         * sdk and printicularOrder are non-null mutable properties, while printServiceSettings may
         * be null.
         */
        var sdk: PrinticularSDK
        var printicularOrder: PrinticularOrder
        var printServiceSettings: IPrintServiceSettings?
        fun subscribe(view: StoreInfoView)
        fun unsubscribe()
        suspend fun getNearestStore(latitude: Double, longitude: Double, searchingNearest: Boolean, storeId: String?)
        /**
         * The locale comes from the caller rather than being looked up inside the presenter.
         */
        fun parsePickupInformation(store: IStore, locale: Locale)
        fun updateEditView()
    }

    interface BasicInfoView : OrderSectionView {
        fun showUserNameError(useLastName: Boolean)
        fun hideUserNameError()
        fun showLastNameError()
        fun hideLastNameError()
        fun showEmailError()
        fun hideEmailError()
        fun showPhoneError()
        fun hidePhoneError()
        fun setPhoneNumberText(phoneNumber: String)
        fun setUserDetails(name: String, email: String, phone: String)
    }

    interface BasicInfoPresenter {
        fun subscribe(view: BasicInfoView)
        fun unsubscribe()
        fun validateUserName(value: String, showErrors: Boolean)
        fun validateLastName(lastName: String, showErrors: Boolean)
        fun validateEmail(value: String, showErrors: Boolean)
        /**
         * Phone checks also take a print service id and a country code; the name and e-mail checks
         * take only the value and the error flag.
         */
        fun validatePhone(value: String, printServiceId: Int, countryCode: String, showErrors: Boolean)
        fun formatPhoneNumber(phoneNumber: String, countryCode: String): String
        /**
         * formatPhoneNumber returns its text, while preFormatPhoneNumber returns nothing and also
         * gets whether the user is deleting.
         */
        fun preFormatPhoneNumber(phoneNumber: String, isDeleting: Boolean)
        /**
         * The caller passes the SharedPreferences, so loading and saving work on whatever store it
         * supplies.
         */
        suspend fun getUserDetails(preferences: SharedPreferences)
        fun saveUserDetails(preferences: SharedPreferences, name: String, surName: String, email: String, phone: String)
    }

    interface PaymentInfoView : OrderSectionView {
        fun toggleRememberCard()
        fun onDeleteSavedCard()
        fun showCardFormAndRestoreSavedDetails()
        fun showCreditCardEntryForm()
        fun showPreFilledCreditCardForm(lastFourDigits: String)
        fun showGooglePayInformation()
        fun hideGooglePayInformation()
        fun hideCardForm()
        fun initPayWithGoogle()
        fun isReadyToPay()
        fun showCardScanner()
        fun hideCardScanner()
        fun goToCardScanner()
        fun setCardNumber(cardNumber: String)
        fun setCardExpiry(month: Int, year: Int)
    }

    interface PaymentInfoPresenter {
        fun subscribe(view: PaymentInfoView)
        fun unsubscribe()
        /**
         * Deleting a card and looking up the customer id are keyed by print service id, but the
         * last four digits are read and written without one.
         */
        fun deleteSavedCard(sharedPreferences: SharedPreferences, printServiceId: Int)
        fun saveLast4Digits(sharedPreferences: SharedPreferences, lastFourDigits: String)
        fun getLast4Digits(sharedPreferences: SharedPreferences): String?
        fun getStripeCustomerId(sharedPreferences: SharedPreferences, printServiceId: Int): String?
        fun onScanCard()
        /**
         * card is nullable, so this must cope with a scan that yields no card.
         */
        fun onCardScanned(card: Card?)
    }

    interface UpsellView : OrderSectionView {
        /**
         * Two overloads size the thumbnail, one from a photo and product and one from a frame.
         */
        fun setThumbnailViewSize(photo: Photo, product: IProduct, isProductOrderItem: Boolean)
        fun setThumbnailViewSize(frame: IProductImageFrame)
        fun setFrameImage(productImage: IProductImage)
        fun setThumbnailImage(orderItem: V2OrderItem, oldProduct: IProduct, upsellProduct: IProduct, autoCropMatrix: FloatArray?)
        fun setHeaderText(text: String)
        /**
         * Header and button text come as String or string resource overloads, so a presenter can
         * pass either.
         */
        fun setHeaderText(@StringRes stringRes: Int)
        fun setButtonText(buttonText: String)
        fun setButtonText(@StringRes stringRes: Int)
        fun setButtonColor(@ColorRes colorRes: Int)
        fun setButtonTextColor(@ColorRes colorRes: Int)
        fun invokeUpdate()
    }

    interface UpsellPresenter {
        fun subscribe(view: UpsellView)
        fun unsubscribe()
        fun upsell()
        fun updateViews()
        /** Whether the upsell applies to the order: its product, the product it goes with, and its conditions met. */
        fun isUpsellOffered(): Boolean
    }
}
