package com.galvaren.core.models

/**
 * Common type of the photos paired with helper objects in CompressedItem and CompressedResult.
 */
interface BasePhoto
