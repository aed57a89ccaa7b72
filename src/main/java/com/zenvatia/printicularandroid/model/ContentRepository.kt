/*
 * Builds the `Content` and `Confirmation` objects that pair dialog view data with a list of
 * `Condition` requirements, taken from server content attached to an order or passed in directly.
 * `getPromoInformation` finds a server dialog by name and maps it to `DialogViewData`. It always
 * adds date and territory conditions, then adds conditions specific to the information type
 * through private helpers. Those helpers pull print service IDs from the server content, product
 * codes from a dialog's condition map, and available services from the order's selected region.
 * The first-time dialog is built locally from app resources instead of server data, and the
 * repository keeps no state between calls.
 */
package com.zenvatia.printicularandroid.model

import android.content.Context

import androidx.core.content.ContextCompat

import com.fasterxml.jackson.databind.ObjectMapper
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.content.ContentButton
import com.galvaren.printicularsdk.model.jsonapi.content.ContentDialog
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.conditiondata.Confirmation
import com.zenvatia.printicularandroid.model.conditiondata.Content
import com.zenvatia.printicularandroid.model.conditiondata.requirements.Condition
import com.zenvatia.printicularandroid.model.conditiondata.requirements.DateTimeRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.DeliveryNotAvailableRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.MinimumProductForOrderRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.PickUpNotAvailableRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.PrintServiceRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.TerritoryRequirement
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.ButtonBehaviour
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.ConfirmationViewData
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.DialogViewData
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.ThumbnailDisplayType

import org.json.JSONArray

import timber.log.Timber

class ContentRepository {

    /**
     * Dialog names sent by the server. `getPromoInformation` matches them against dialog names
     * ignoring case, but its `when` compares them exactly, so a differently cased type can find a
     * dialog yet get no type-specific conditions.
     */
    companion object {
        const val LANDING = "Landing"
        const val DELIVERY_WARNING = "DeliveryWarning"
        const val PICK_UP_WARNING = "PickupWarning"
        const val DISCOUNT_WARNING = "DiscountWarning"
        const val PLACE_ORDER = "PlaceOrder"
    }

    /**
     * Returns null only when the order has no content. If no dialog matches `informationType`, it
     * still returns a `Content`, with null view data and the base conditions.
     */
    fun getPromoInformation(informationType: String? = null, printicularOrder: PrinticularOrder, context: Context): Content? {
        val serverContent = printicularOrder.content ?: return null
        // The first dialog whose name equals the requested type, ignoring case, is used.
        val dialog = serverContent.contentData?.dialogs?.find { it.name.equals(informationType, true) }
        // Arguments are positional: the title falls back to an empty string, the three buttons
        // come from the dialog's button group, and every button is set to `DISMISS`.
        val dialogViewData = dialog?.let { serverDialog ->
            DialogViewData(
                    serverDialog.image,
                    null,
                    null,
                    serverDialog.title ?: "",
                    serverDialog.titleColor,
                    serverDialog.message,
                    serverDialog.messageColor,
                    serverDialog.buttonGroup?.neutralButton,
                    null,
                    serverDialog.buttonGroup?.negativeButton,
                    null,
                    serverDialog.buttonGroup?.positiveButton,
                    ButtonBehaviour.DISMISS
            )
        }

        // The date range and territory checks come first for every promo type, and the
        // type-specific checks are appended after them.
        val conditions = mutableListOf<Condition>().apply {
            add(DateTimeRequirement(serverContent.endDate, serverContent.startDate))
            add(TerritoryRequirement(context.getCurrentCountry().countryInfo.countryCode, serverContent.contentTerritories))
        }
        // A null or unrecognised type adds nothing here, leaving just the two base conditions.
        when (informationType) {
            DELIVERY_WARNING -> addDeliveryWarningConditions(conditions, serverContent, getAvailablePrintServices(printicularOrder))
            PICK_UP_WARNING -> addPickUpWarningConditions(conditions, serverContent, getAvailablePrintServices(printicularOrder))
            DISCOUNT_WARNING -> addDiscountWarningConditions(conditions, serverContent, dialog)
            // `PLACE_ORDER` looks up the `DiscountWarning` dialog itself, because it reuses that
            // dialog's product list rather than the dialog matched above.
            PLACE_ORDER -> addPlaceOrderConditions(conditions, serverContent)
        }

        return Content(dialogViewData, conditions)
    }

    /**
     * Returns null when the server content has no `contentData`. Its conditions are added
     * territory first, then date, the reverse of the order in `getPromoInformation`.
     */
    fun getConfirmationContent(context: Context, serverContent: com.galvaren.printicularsdk.model.jsonapi.content.Content): Confirmation? {
        val contentData = serverContent.contentData ?: return null
        val viewData = ConfirmationViewData(
                image = contentData.image,
                title = contentData.title,
                titleColor = contentData.titleColor,
                message = contentData.message,
                messageColor = contentData.messageColor,
                link = contentData.link,
                thumbnailDisplayType = ThumbnailDisplayType.PRODUCT_IMAGE_THUMBNAIL
        )
        val conditions = mutableListOf<Condition>()
        conditions.add(TerritoryRequirement(context.getCurrentCountry().countryInfo.countryCode, serverContent.contentTerritories))
        conditions.add(DateTimeRequirement(serverContent.endDate, serverContent.startDate))
        return Confirmation(viewData, conditions)
    }

    fun getFirstTimeDialogContent(context: Context): Content {
        // Assembles the button JSON by hand: text is the localised OK string, and both colours are
        // resolved colour ints written as quoted strings. `trimIndent` then strips the shared
        // leading whitespace before parsing.
        val primaryButtonJsonString = "\n" +
                "            {\n" +
                "                \"text\" : \"" + context.getString(R.string.btn_ok) + "\",\n" +
                "                \"textColor\" : \"" + ContextCompat.getColor(context, R.color.material_light_white) + "\",\n" +
                "                \"backgroundColor\" : \"" + ContextCompat.getColor(context, R.color.colorAccent) + "\"\n" +
                "            }\n" +
                "        "
        // A parse failure is logged and leaves the button null, so the dialog is still shown, only
        // without a primary button.
        val primaryButton = try {
            ObjectMapper().readValue(primaryButtonJsonString.trimIndent(), ContentButton::class.java)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to parse button in for first time dialog")
            null
        }
        // Only the drawable resource, title, message and positive button are filled in; every
        // other slot is null.
        val dialogViewData = DialogViewData(
                null,
                null,
                R.drawable.img_promo_first_time,
                context.getString(R.string.dialog_first_time_title),
                null,
                context.getString(R.string.dialog_first_time_content),
                null,
                null,
                null,
                null,
                null,
                primaryButton,
                null
        )
        // An empty condition list means nothing restricts when this dialog may appear.
        return Content(dialogViewData, emptyList())
    }

    private fun addDiscountWarningConditions(conditions: MutableList<Condition>, serverContent: com.galvaren.printicularsdk.model.jsonapi.content.Content, dialog: ContentDialog?) {
        // A missing dialog or condition map becomes an empty map, giving a required quantity of 0
        // and an empty product list.
        val conditionMap = dialog?.getConditions() ?: emptyMap()
        val productIds = getPromoProductCodes(conditionMap)
        // Only a value that is already an `Int` is accepted; anything else, or a missing key,
        // falls back to 0.
        val productQuantity = (conditionMap["productQuantity"] as? Int) ?: 0
        conditions.add(MinimumProductForOrderRequirement(productQuantity, productIds))

        // Null IDs are dropped, so a content with services `[id "a", id null]` yields `["a"]`.
        val printServiceIds = serverContent.printServices?.mapNotNull { it.id }.orEmpty()
        conditions.add(PrintServiceRequirement(printServiceIds.toTypedArray()))
    }

    /**
     * Pairs the content's print service IDs with the services offered in the order's selected
     * region.
     */
    private fun addPickUpWarningConditions(conditions: MutableList<Condition>, serverContent: com.galvaren.printicularsdk.model.jsonapi.content.Content, availablePrintServices: List<IPrintService>) {
        val printServiceIds = getAvailablePrintServiceIds(serverContent)
        conditions.add(PickUpNotAvailableRequirement(printServiceIds.toTypedArray(), availablePrintServices))
    }

    private fun addDeliveryWarningConditions(conditions: MutableList<Condition>, serverContent: com.galvaren.printicularsdk.model.jsonapi.content.Content, availablePrintServices: List<IPrintService>) {
        val printServiceIds = getAvailablePrintServiceIds(serverContent)
        conditions.add(DeliveryNotAvailableRequirement(printServiceIds.toTypedArray(), availablePrintServices))
    }

    private fun addPlaceOrderConditions(conditions: MutableList<Condition>, serverContent: com.galvaren.printicularsdk.model.jsonapi.content.Content) {
        // Requires at least one promo product in the order, using the product list from the
        // `DiscountWarning` dialog's conditions.
        val discountWarningDialog = serverContent.contentData?.dialogs?.find { it.name.equals(DISCOUNT_WARNING, true) }
        val conditionMap = discountWarningDialog?.getConditions() ?: emptyMap()
        conditions.add(MinimumProductForOrderRequirement(1, getPromoProductCodes(conditionMap)))
    }

    /**
     * Collects the `productCodes` entries first, then the `productIds` entries, into one list
     * without removing duplicates, and ignores values that are not a `JSONArray`. For example,
     * codes `["A","B"]` and ids `["7"]` give `["A","B","7"]`.
     */
    private fun getPromoProductCodes(conditionMap: Map<String, Any?>?): ArrayList<String> {
        val promoProductCodes = conditionMap?.get("productCodes") as? JSONArray
        val promoProductIds = conditionMap?.get("productIds") as? JSONArray
        val productIds = arrayListOf<String>()
        promoProductCodes?.let { array ->
            for (i in 0 until array.length()) {
                productIds.add(array.getString(i))
            }
        }
        promoProductIds?.let { array ->
            for (i in 0 until array.length()) {
                productIds.add(array.getString(i))
            }
        }
        return productIds
    }

    /**
     * An empty list is returned when the order has no selected region or no region print services,
     * and null services are skipped.
     */
    private fun getAvailablePrintServices(printicularOrder: PrinticularOrder): List<IPrintService> {
        return printicularOrder.selectedRegion?.clientRegionPrintServices?.mapNotNull { it.printService } ?: emptyList()
    }

    private fun getAvailablePrintServiceIds(serverContent: com.galvaren.printicularsdk.model.jsonapi.content.Content): List<String> {
        return serverContent.printServices?.mapNotNull { it.id } ?: emptyList()
    }
}
