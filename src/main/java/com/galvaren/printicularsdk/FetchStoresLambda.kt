/*
 * Asks every print service for stores near a point, all at the same time, and merges what they
 * return into one list. Each call runs in its own async child. A thrown exception or a
 * non-successful response becomes a Failure, so one bad service does not cancel the others. Errors
 * are raised only when no store came back at all.
 */
package com.galvaren.printicularsdk

import com.galvaren.printicularsdk.api.utils.PrinticularErrorUtils
import com.galvaren.printicularsdk.extensions.createSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

private suspend fun PrinticularSDK.FetchStoresLambda(services: List<IPrintService>, latitude: Double, longitude: Double,
                                                     productIds: String, providerKeys: String): List<V2Store> {
    val responses = coroutineScope {
        services.map { service ->
            async {
                try {
                    val response = service.let {
                        // The SDK's own service makes each request. it.id is the id of the print
                        // service taken from the list, and the location is sent as
                        // "latitude,longitude".
                        this@FetchStoresLambda.service.getV2Stores(
                            "$latitude,$longitude",
                            it.id,
                            productIds,
                            providerKeys
                        )
                    }
                    if (!response.isSuccessful) {
                        PrinticularSDK.StoreSearchResult.Failure(response.createSdkError())
                    } else {
                        // A successful response with no body counts as an empty store list, not as
                        // a failure.
                        val storesList = response.body?.get() ?: emptyList()
                        PrinticularSDK.StoreSearchResult.Success(storesList)
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    PrinticularSDK.StoreSearchResult.Failure(e)
                }
            }
        }.awaitAll()  // waits for all to complete concurrently
    }

    return try {
        val successfulStoresLists = responses
            .filterIsInstance<PrinticularSDK.StoreSearchResult.Success>()
            .map { it.stores }

        val errors = responses
            .filterIsInstance<PrinticularSDK.StoreSearchResult.Failure>()
            .map { it.error }

        val stores = successfulStoresLists.flatten().toMutableList()

        // Example: of three services, one returns two stores and two fail. The two stores are kept
        // and both errors are dropped. If all three fail, their messages are joined with "; " into
        // one IOException.
        if (stores.isEmpty() && errors.isNotEmpty()) {
            val msg = errors.joinToString("; ") { it.message ?: "Unknown Error" }
            throw IOException("getV2Stores failed: [$msg]")
        }
        // Distances are filled in and the list is sorted before it is returned.
        setStoresDistancesAndSort(latitude, longitude, stores)
        stores
    } catch (e: Exception) {
        Timber.e(e)
        throw PrinticularErrorUtils.createSdkError(e)
    }
}
