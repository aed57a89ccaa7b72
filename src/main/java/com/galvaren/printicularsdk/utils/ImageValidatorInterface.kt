/*
 * Declares the two checks on an image's external-URL and local-file properties.
 */
package com.galvaren.printicularsdk.utils

import com.galvaren.printicularsdk.model.jsonapi.Image

interface ImageValidatorInterface {
    fun doExternalUrlPropertiesExist(image: Image): Boolean
    fun doLocalImagePropertiesExist(image: Image): Boolean
}
