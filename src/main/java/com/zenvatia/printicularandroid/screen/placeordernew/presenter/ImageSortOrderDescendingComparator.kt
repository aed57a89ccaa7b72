/*
 * Sorts images by sortOrder from highest to lowest by swapping the arguments to compareValues.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import com.galvaren.printicularsdk.model.jsonapi.Image

class ImageSortOrderDescendingComparator : Comparator<Image> {
    override fun compare(img1: Image, img2: Image): Int = compareValues(img2.sortOrder, img1.sortOrder)
}
