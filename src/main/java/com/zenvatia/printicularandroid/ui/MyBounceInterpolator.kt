package com.zenvatia.printicularandroid.ui

import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.exp

/**
 * A spring-like bounce: overshoots and settles, with the swing dying out after about [amplitude]
 * of the animation and [frequency] swings over its length.
 */
class MyBounceInterpolator(private val amplitude: Double, private val frequency: Double) : Interpolator {
    override fun getInterpolation(time: Float): Float =
        (-1 * exp(-time / amplitude) * cos(frequency * time) + 1).toFloat()
}
