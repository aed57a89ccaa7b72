package com.zenvatia.printicularandroid.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A coroutine scope on the main thread for screens and presenters, so they can launch work
 * directly. Each launch gets its own parent job, so one failing launch does not cancel others.
 */
interface BaseCoroutine : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + SupervisorJob()
}
