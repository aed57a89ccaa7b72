package com.zenvatia.printicularandroid.core

/**
 * Marks a screen that can start without the client data being loaded first.
 */
interface AlwaysReadyActivity
