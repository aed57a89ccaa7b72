/*
 * JSON:API resource of type Page inside a template variant, with name, width, height, a raster
 * URL, an svg string, and separate lists of image and text regions. allRegions merges the two
 * region lists, and ratio turns width and height into an aspect ratio that ignores orientation.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

import java.io.Serializable
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

@Type("Page")
@Suppress("unused")
class ProductTemplatePage : Serializable {
    @Id
    var id: String? = null

    @JsonProperty("name")
    var name: String? = null
        private set

    @JsonProperty("rasterUrl")
    var rasterUrl: String? = null
        private set

    @JsonProperty("svg")
    var svg: String? = null
        private set

    @JsonProperty("width")
    var width: Long? = null
        private set

    @JsonProperty("height")
    var height: Long? = null
        private set

    @JsonProperty("imageRegions")
    var productTemplateImageRegions: List<ProductTemplateImageRegion>? = null
        private set

    @JsonProperty("textRegions")
    var productTemplateTextRegions: List<ProductTemplateTextRegion>? = null
        private set

    /**
     * Private val, so outside code reaches it only through getProductTemplateTemplates.
     */
    @JsonProperty("template")
    private val productTemplateTemplate: ProductTemplateBaseTemplate? = null

    /**
     * Builds a new list on every read, image regions first and then text regions. A null list
     * counts as empty, so a page with neither gives an empty list, not null.
     */
    val allRegions: List<ProductTemplateRegion>
        get() {
            val regions =
                ArrayList<ProductTemplateRegion>()
            regions.addAll(productTemplateImageRegions ?: emptyList())
            regions.addAll(productTemplateTextRegions ?: emptyList())
            return regions
        }

    /**
     * Divides the longer side by the shorter, so 1200x800 and 800x1200 both give 1.5. Returns null
     * when either side is missing or zero.
     */
    val ratio: Double?
        get() {
            val width = width?.toDouble() ?: 0.0
            val height = height?.toDouble() ?: 0.0

            if (width == 0.0 || height == 0.0) return null

            return max(width, height) / min(width, height)
        }

    fun getProductTemplateTemplates(): ProductTemplateBaseTemplate? {
        return productTemplateTemplate
    }
}
