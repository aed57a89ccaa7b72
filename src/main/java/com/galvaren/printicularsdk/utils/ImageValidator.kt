/*
 * Checks whether an image has a non-empty external URL, or a non-empty checksum together with a
 * positive byte size.
 */
package com.galvaren.printicularsdk.utils

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.model.jsonapi.Image

class ImageValidator : ImageValidatorInterface {
    override fun doExternalUrlPropertiesExist(image: Image): Boolean {
        return image.externalUrl.isNotNullOrEmpty()
    }

    override fun doLocalImagePropertiesExist(image: Image): Boolean {
        return image.checksum.isNotNullOrEmpty() && (image.bytesize ?: 0L) > 0
    }
}
