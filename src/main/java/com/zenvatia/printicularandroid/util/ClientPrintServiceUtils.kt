/*
 * Works out which payment methods a print service enables and resolves its terms and privacy URLs.
 * Each order overload checks that the order has a print service and then delegates to the
 * print-service overload. Payment lists are built in a fixed order: Stripe, pay-in-store, then
 * no-payment. The URL getters prefer the print service's non-empty URL and fall back to the
 * order's client.
 */
package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration
import com.zenvatia.printicularandroid.model.PrinticularOrder

object ClientPrintServiceUtils {

    /**
     * Returns false when the order has no print service.
     */
    fun isStripeEnabled(order: PrinticularOrder): Boolean {
        return order.clientPrintService != null && isStripeEnabled(order.clientPrintService!!)
    }

    fun isStripeEnabled(clientPrintService: IClientPrintService): Boolean {
        // A missing payment config, a missing stripeConfig or a null isEnabled all count as
        // disabled.
        return clientPrintService.paymentConfig?.stripeConfig?.isEnabled ?: false
    }

    fun isPayInStoreEnabled(order: PrinticularOrder): Boolean {
        return order.clientPrintService != null && isPayInStoreEnabled(order.clientPrintService!!)
    }

    fun isPayInStoreEnabled(clientPrintService: IClientPrintService): Boolean {
        return clientPrintService.paymentConfig?.payInStoreConfig?.isEnabled ?: false
    }

    fun isNoPaymentEnabled(order: PrinticularOrder): Boolean {
        return order.clientPrintService != null && isNoPaymentEnabled(order.clientPrintService!!)
    }

    fun isNoPaymentEnabled(clientPrintService: IClientPrintService): Boolean {
        return clientPrintService.paymentConfig?.noPaymentConfig?.isEnabled ?: false
    }

    /**
     * A null order yields an empty list, and an order where no method is enabled also yields an
     * empty list.
     */
    fun getPaymentConfigs(order: PrinticularOrder?): List<PaymentConfiguration> {
        if (order == null) {
            return emptyList()
        }
        // The list accepts nulls so that each config can be added directly, and filterNotNull
        // drops them at the end.
        val paymentConfigurations = mutableListOf<PaymentConfiguration?>()
        if (isStripeEnabled(order)) {
            paymentConfigurations.add(order.clientPrintService.paymentConfig?.stripeConfig)
        }
        if (isPayInStoreEnabled(order)) {
            paymentConfigurations.add(order.clientPrintService.paymentConfig?.payInStoreConfig)
        }
        if (isNoPaymentEnabled(order)) {
            paymentConfigurations.add(order.clientPrintService.paymentConfig?.noPaymentConfig)
        }
        return paymentConfigurations.filterNotNull()
    }

    /**
     * The result has the same order and filtering as the order overload, but takes the print
     * service directly.
     */
    fun getPaymentConfigs(clientPrintService: IClientPrintService): List<PaymentConfiguration> {
        val paymentConfigurations = mutableListOf<PaymentConfiguration?>()
        if (isStripeEnabled(clientPrintService)) {
            paymentConfigurations.add(clientPrintService.paymentConfig?.stripeConfig)
        }
        if (isPayInStoreEnabled(clientPrintService)) {
            paymentConfigurations.add(clientPrintService.paymentConfig?.payInStoreConfig)
        }
        if (isNoPaymentEnabled(clientPrintService)) {
            paymentConfigurations.add(clientPrintService.paymentConfig?.noPaymentConfig)
        }
        return paymentConfigurations.filterNotNull()
    }

    private fun getClientTermsUrl(printicularOrder: PrinticularOrder): String? {
        return printicularOrder.client?.termsAndConditionsUrl
    }

    private fun getClientPrivacyUrl(printicularOrder: PrinticularOrder): String? {
        return printicularOrder.client?.privacyPolicyUrl
    }

    /**
     * An empty or null service URL falls through to the client's URL, and the result is null if
     * the client is also missing.
     */
    fun getTermsUrl(printicularOrder: PrinticularOrder): String? {
        printicularOrder.clientPrintService?.let {
            it.termsAndConditionsUrl?.let { url ->
                if (url.isNotEmpty()) {
                    return url
                }
            }
        }
        return getClientTermsUrl(printicularOrder)
    }

    /**
     * Uses the same precedence as getTermsUrl, applied to privacy policy URLs.
     */
    fun getPrivacyUrl(printicularOrder: PrinticularOrder): String? {
        printicularOrder.clientPrintService?.let {
            it.privacyPolicyUrl?.let { url ->
                if (url.isNotEmpty()) {
                    return url
                }
            }
        }
        return getClientPrivacyUrl(printicularOrder)
    }
}
