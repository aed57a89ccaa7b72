/*
 * Final subclass of GeocodingHelperBase that re-declares context and engine and adds no behaviour.
 */
package com.zenvatia.printicularandroid.screen.storesearch

import android.content.Context
import org.chromium.net.CronetEngine

class GeocodingHelperKotlin(override val context: Context, override val engine: CronetEngine) : GeocodingHelperBase(context, engine)
