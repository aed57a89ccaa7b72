/*
 * Builds one upsell offer for the current order from a JSON list held in remote settings. The JSON
 * gives groups of source and upsell product ids. The code picks the first available upsell product
 * that the order lacks, as long as the order already holds a source product from the same group.
 * It then builds the offer's text, requirements and add-product task. An Upsell is still returned
 * when the JSON is missing, fails to parse or gives no match, with empty ids, a zero price and a
 * blank description.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.model

import android.content.Context

import com.fasterxml.jackson.core.type.TypeReference
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.conditiondata.Upsell
import com.zenvatia.printicularandroid.model.conditiondata.model.UpsellTranslationList
import com.zenvatia.printicularandroid.model.conditiondata.requirements.MaximumProductForOrderRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.MinimumProductForOrderRequirement
import com.zenvatia.printicularandroid.model.conditiondata.requirements.StoreHasProductRequirement
import com.zenvatia.printicularandroid.model.conditiondata.tasks.TaskAddProduct
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.ThumbnailDisplayType
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.UpsellViewData
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

class UpsellRepository {
    fun getUpsellData(
        context: Context, region: IClientRegion, currentProducts: List<IProduct>,
        availableProducts: List<IProduct>?, printService: IPrintService
    ): Upsell {
        // takeIf turns an empty string into null, so parsing is skipped rather than tried on blank
        // input.
        val upsellJson: String? = FirebaseSettings.getUpsellJson(context)
            .takeIf { upsellJson: String? -> upsellJson.isNotNullOrEmpty() }
        val productTranslationList: List<UpsellTranslationList> = upsellJson?.let {
            // Malformed JSON only prints a stack trace and counts as an empty list, so a bad
            // remote value yields no match instead of an exception.
            runCatching {
                CronetServiceGenerator.getObjectMapper()
                    .readValue<List<UpsellTranslationList>>(
                        it,
                        object : TypeReference<List<UpsellTranslationList>>() {})
            }
                .onFailure { it.printStackTrace() }
                .getOrNull()
        } ?: listOf<UpsellTranslationList>()

        // Holds the chosen upsell product, while the next variable holds the order product that
        // the task and minimum requirement name.
        var possibleProductToUpsell: IProduct? = null
        var possibleProductForTask: IProduct? = null

        // First configured upsell product that is available but not yet in the order,
        // provided the order already holds a matching source product
        for (upsellsForOrder in productTranslationList) {
            // Reset for each group, so an upsell id can only be chosen when this same group's
            // source product is in the order.
            var groupSourceProduct: IProduct? = null
            for (productId in upsellsForOrder.productIds) {
                val possibleProduct: IProduct? =
                    currentProducts.firstOrNull { iProduct: IProduct -> iProduct.id == productId }
                if (possibleProduct != null) {
                    groupSourceProduct = possibleProduct
                    // Keeps the first source match across all groups, so the task can still name a
                    // product in the order even when no upsell is found.
                    if (possibleProductForTask == null) possibleProductForTask = possibleProduct
                    break
                }
            }

            for (productId in upsellsForOrder.upsellProductIds) {
                val inOrder: IProduct? =
                    currentProducts.firstOrNull { iProduct: IProduct -> iProduct.id == productId }

                val possibleProduct: IProduct? =
                    if (availableProducts != null) availableProducts.firstOrNull { iProduct: IProduct ->
                        iProduct.id == productId
                    } else null

                // Example: a group has productIds [A] and upsellProductIds [B, C], and the order
                // holds A and B. B is skipped as already ordered, C is chosen if it is available,
                // and A becomes the task's source.
                if (inOrder == null && possibleProduct != null && groupSourceProduct != null) {
                    possibleProductToUpsell = possibleProduct
                    possibleProductForTask = groupSourceProduct
                    break
                }
            }

            // Stops at the first group that yields a match, so the JSON's order sets the priority
            // between groups.
            if (possibleProductToUpsell != null) {
                break
            }
        }

        // With no product chosen, getPrice is not called and the price shown is 0.0.
        val price: Double =
            possibleProductToUpsell?.let {
                PrintServiceUtils.getPrice(
                    context,
                    printService,
                    it,
                    null
                )
            } ?: 0.0
        // A null product counts as not framed, giving the default thumbnail.
        val thumbnailDisplayType = if (possibleProductToUpsell?.hasFrame() ?: false)
            ThumbnailDisplayType.FRAMED_USER_IMAGE
        else
            ThumbnailDisplayType.DEFAULT_USER_IMAGE

        val viewData = UpsellViewData(
            context.getString(
                R.string.upsell_place_holder_title,
                possibleProductToUpsell?.shortDescription
                    ?: "", price
            ),
            R.color.material_light_black,
            context.getString(R.string.upsell_place_holder_button_text),
            R.color.colorAccent,
            R.color.material_light_white,
            thumbnailDisplayType,
        )

        // Each list holds the product's id, with a null id becoming an empty string; the list
        // itself is null when no product was found.
        val maxProduct: List<String>? =
            possibleProductToUpsell?.let { arrayListOf(it.id ?: "") }
        val minProduct: List<String>? =
            possibleProductForTask?.let { arrayListOf(it.id ?: "") }
        val requirements = mutableListOf(
            MaximumProductForOrderRequirement(
                1,
                maxProduct
            ),
            MinimumProductForOrderRequirement(
                1,
                minProduct
            )
        )

        // The store requirement is added only for pickup in store-first regions; === is reliable
        // here since enum constants are single instances.
        if (printService.fulfillmentType == FulfillmentType.PICKUP && region.userFlow === UserFlowType.STORE_FIRST) {
            requirements.add(
                StoreHasProductRequirement(
                    listOf(possibleProductToUpsell?.id ?: "")
                )
            )
        }

        // The single-retailer flag comes from the application's shared order, and missing settings
        // count as false.
        val task: TaskAddProduct = TaskAddProduct(
            possibleProductForTask?.id
                ?: "", possibleProductToUpsell?.id ?: "", 1,
            PrinticularApplication.getPrinticularOrder().printServiceSettings
                ?.isSingleRetailer ?: false
        )
        return Upsell(viewData, requirements, task)
    }
}
