/*
 * Turns a free-text place query or a postal code into an Android Location that holds only latitude
 * and longitude. The result comes back as an RxJava Single that does its work on the IO scheduler
 * and delivers on the main thread. Address searches use the platform Geocoder when
 * Geocoder.isPresent() reports one, and otherwise use the web geocoding service built from the
 * CronetEngine; postal-code searches always go to the web service. Both web paths block on the
 * suspend service call inside runBlocking and pass the response to parseGeoResult, which keeps the
 * first result or throws, so every failure reaches subscribers as onError.
 */
package com.zenvatia.printicularandroid.screen.storesearch

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.storesearch.model.NoResultFromGeocoderException
import com.zenvatia.printicularandroid.service.webgeocoding.GeoResult
import com.zenvatia.printicularandroid.service.webgeocoding.Result
import com.zenvatia.printicularandroid.service.webgeocoding.WebGeocodingServiceGenerator
import com.zenvatia.printicularandroid.service.webgeocoding.Location as GeoLocation
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import timber.log.Timber

/**
 * Open, with open properties, so a subclass can re-declare context and engine; both are read again
 * on every search rather than captured at construction.
 */
open class GeocodingHelperBase(
    open val context: Context,
    open val engine: CronetEngine
) : StoreSearchContract.GeoCoderHelper {

    override fun searchAddress(keyword: String): Single<Location> {
        val geocoder = Geocoder(context)
        if (Geocoder.isPresent()) {
            Timber.i("Geocoder is available")
            return internalGeocoderSearch(geocoder, keyword)
        } else {
            Timber.i("Geocoder is not available")
            return webGeocodingSearchAddress(keyword)
        }
    }

    override fun searchPostalCode(keyword: String): Single<Location> {
        return webGeocodingSearchPostCode(keyword)
    }

    private fun internalGeocoderSearch(geocoder: Geocoder, keyword: String): Single<Location> {
        return Single.create<Location> {
            // Asks for at most one match. This call blocks, which is why the Single is subscribed
            // on the IO scheduler, and a null or empty list becomes NoResultFromGeocoderException.
            val addressList: MutableList<Address>? = geocoder.getFromLocationName(keyword, 1)
            if (addressList.isNotNullOrEmpty()) {
                val location = Location("Geocoder")
                location.latitude = addressList!![0].latitude
                location.longitude = addressList[0].longitude
                it.onSuccess(location)
            } else {
                it.onError(NoResultFromGeocoderException())
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

    fun webGeocodingSearchAddress(keyword: String): Single<Location> {
        return Single.fromCallable {
            runBlocking {
                // The service is obtained from the generator on each call, and the key is read
                // from string resources each time.
                val geoResult = WebGeocodingServiceGenerator.getService(engine).searchAddress(keyword, context.getString(R.string.google_api_key))
                return@runBlocking parseGeoResult(geoResult)
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

    private fun webGeocodingSearchPostCode(keyword: String): Single<Location> {
        return Single.fromCallable {
            runBlocking {
                val geoResult: GeoResult? = WebGeocodingServiceGenerator.getService(engine).searchPostalCode(keyword, context.getString(R.string.google_api_key))
                return@runBlocking parseGeoResult(geoResult)
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Shared by both web paths; a null GeoResult, null results or an empty list all end in
     * NoResultFromGeocoderException.
     */
    fun parseGeoResult(geoResult: GeoResult?): Location {
        val resultList: List<Result>? = geoResult?.results
        if (resultList.isNotNullOrEmpty()) {
            try {
                // Only the first result counts; for example, three matches yield the first one's
                // lat and lng. Any NullPointerException raised while reading geometry and location
                // is rethrown as a plain Exception with a user-facing message.
                val geoLocation: GeoLocation = resultList!![0].geometry.location
                val location = Location("WebGeocoder")
                location.latitude = geoLocation.lat
                location.longitude = geoLocation.lng
                return location
            } catch (e: NullPointerException) {
                throw Exception("No valid location result, please try again", e)
            }
        } else {
            throw NoResultFromGeocoderException()
        }
    }
}
