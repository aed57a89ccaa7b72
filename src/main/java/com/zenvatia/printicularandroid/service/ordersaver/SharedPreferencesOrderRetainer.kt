/*
 * Persists an order's v2 items as JSON in SharedPreferences under "Order", together with a save
 * timestamp, and reads them back as a Single that drops photos which are no longer accessible.
 * Loading first broadcasts the stored item count and then sends one broadcast per checked item, so
 * a receiver can show progress. Save, load and clear run on the io scheduler and report outcomes
 * through the analytics tracker. Clearing removes only the order JSON, so lastSaveTimestamp still
 * returns the last save time after a clear.
 */
package com.zenvatia.printicularandroid.service.ordersaver

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.service.ordersaver.validation.PhotoKitPhotoValidator
import com.zenvatia.printicularandroid.service.ordersaver.validation.PhotoValidator
import com.zenvatia.printicularandroid.service.ordersaver.validation.ValidatedPhoto
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SharedPreferencesOrderRetainer(
    private val tracker: AnalyticsTracker, private val prefs: SharedPreferences
) : OrderRetainer {

    companion object {
        /**
         * Extra key for the item count in the count-known broadcast; receivers read it with the
         * same key.
         */
        const val IMAGE_COUNT = "image_count"
    }

    /**
     * Saving and loading share this one mapper, so whatever JSON shape it writes is the shape
     * loadOrder parses back.
     */
    private val objectMapper: ObjectMapper = CronetServiceGenerator.getObjectMapper()

    override fun saveOrder(order: PrinticularOrder): Completable {
        return Completable.create { emitter ->
            with(prefs.edit()) {
                // Only the v2 item list is stored, not the rest of the order, which is why
                // loadOrder yields a List<V2OrderItem>.
                val orderAsJson: String? = objectMapper.writeValueAsString(order.v2OrderItems)
                orderAsJson?.let {
                    putString("Order", it)
                    // Epoch milliseconds, read back by lastSaveTimestamp.
                    putLong("LastSaveTimestamp", System.currentTimeMillis())
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so completion is signalled before the disk write is guaranteed.
                    apply()
                    emitter.onComplete()
                    tracker.logEvent(
                        AnalyticsInterface.Category.DEBUG,
                        AnalyticsInterface.SubCategory.INFO,
                        "cache_order",
                        "Order cached successfully",
                        1
                    )
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .doOnError { e: Throwable ->
                tracker.logError(
                    "cache_order",
                    "Error saving order to shared preferences",
                    null,
                    null,
                    e.message
                )
            }
    }

    override fun loadOrder(context: Context): Single<List<V2OrderItem>> {
        return Single.create<List<V2OrderItem>> { emitter ->
            val orderAsJson: String? = prefs.getString("Order", null)

            if (orderAsJson == null) {
                tracker.logError("cache_order", "No order saved.", null, null, null)
                // An absent key surfaces as an IllegalStateException, which lets callers tell
                // "nothing saved" apart from a parse failure.
                emitter.onError(IllegalStateException("No order saved."))
                return@create
            }

            val orderItems: Array<V2OrderItem>? =
                objectMapper.readValue(orderAsJson, Array<V2OrderItem>::class.java)

            if (orderItems == null) {
                tracker.logError(
                    "cache_order",
                    "Could not deserialize order from JSON.",
                    null,
                    null,
                    null
                )
                emitter.onError(NullPointerException("Could not deserialize order from JSON."))
                return@create
            }

            // The count is that of every stored item, including those validation later drops: with
            // 5 stored and 2 inaccessible, receivers see a count of 5 and 5 checked broadcasts,
            // but only 3 items come back.
            sendImageCountKnownBroadcast(context, orderItems.size)

            // Success is forwarded from doOnSuccess, and failure is forwarded through the
            // subscribe error handler to the outer emitter.
            validateLoadedImages(context, orderItems.toList())
                .subscribeOn(Schedulers.io())
                .doOnSuccess { validatedItems: List<V2OrderItem> ->
                    tracker.logEvent(
                        AnalyticsInterface.Category.DEBUG,
                        AnalyticsInterface.SubCategory.INFO,
                        "cache_order",
                        "Order loaded successfully",
                        1
                    )
                    emitter.onSuccess(validatedItems)
                }.subscribe({ }, { e: Throwable -> emitter.onError(e) })
        }
            .subscribeOn(Schedulers.io())
    }

    override fun clearOrder(): Completable {
        return Completable.create { emitter ->
            with(prefs.edit()) {
                // The timestamp key is left in place.
                remove("Order")
                apply()

                tracker.logEvent(
                    AnalyticsInterface.Category.DEBUG,
                    AnalyticsInterface.SubCategory.INFO,
                    "cache_order",
                    "Order cleared successfully",
                    1
                )

                emitter.onComplete()
            }
        }
            .subscribeOn(Schedulers.io())
    }

    override fun lastSaveTimestamp(): Long {
        // Returns 0 when nothing has ever been saved.
        return prefs.getLong("LastSaveTimestamp", 0)
    }

    // Keeps only accessible photo items and broadcasts once per checked photo.
    @SuppressLint("CheckResult")
    private fun validateLoadedImages(
        context: Context, orderItems: List<V2OrderItem>
    ): Single<List<V2OrderItem>> {
        // Every accessibility check runs synchronously in the loop below before any result is
        // traversed.
        return Single.create { emitter ->
            val photoValidator: PhotoValidator = PhotoKitPhotoValidator(false)
            val validatedItems: ArrayList<ValidatedPhoto> = arrayListOf()
            val validatedV2OrderItems: ArrayList<V2OrderItem> = arrayListOf()

            for (orderItem: V2OrderItem in orderItems) {
                validatedItems.add(photoValidator.isPhotoAccessible(orderItem))
            }

            // Valid items that are not PhotoFirstOrderItem are dropped, and valid photo items are
            // rebuilt from originalPhoto alone, so no other field of the stored item carries over.
            Flowable.fromIterable(validatedItems).doOnNext { validatedPhoto ->
                if (validatedPhoto.isValid) {
                    (validatedPhoto.orderItem as? PhotoFirstOrderItem)?.let { photoItem ->
                        validatedV2OrderItems.add(
                            PhotoFirstOrderItem(photoItem.originalPhoto)
                        )
                    }
                }
                sendImageCheckedBroadcast(context)
            }.toList().doFinally {
                // Emitting in doFinally delivers the list only after the traversal over the
                // in-memory list has ended.
                emitter.onSuccess(validatedV2OrderItems)
            }.subscribe()
        }
    }

    private fun sendImageCountKnownBroadcast(context: Context, imageCount: Int) {
        Intent().also { intent ->
            intent.action = "com.zenvatia.printicularandroid.service.ordersaver.action_image_count_known"
            intent.putExtra(IMAGE_COUNT, imageCount)
            context.sendBroadcast(intent)
        }
    }

    private fun sendImageCheckedBroadcast(context: Context) {
        Intent().also { intent ->
            intent.action = "com.zenvatia.printicularandroid.service.ordersaver.action_image_checked"
            // Carries no extras, so receivers count these broadcasts themselves against the
            // announced total.
            context.sendBroadcast(intent)
        }
    }
}
