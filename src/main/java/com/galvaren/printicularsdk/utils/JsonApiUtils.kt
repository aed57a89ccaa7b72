/*
 * Turns the "links" child of a JSON:API response node into a Links object, using a Jackson mapper
 * with default settings.
 */
package com.galvaren.printicularsdk.utils

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.galvaren.printicularsdk.model.Links
import java.io.IOException
import kotlin.jvm.Throws

object JsonApiUtils {

    private val objectMapper = ObjectMapper()

    // Extract Links from JsonNode using ObjectMapper
    @Throws(IOException::class)
    fun getLinks(jsonNode: JsonNode?): Links {
        val linksNode = jsonNode?.get("links")
        return try {
            objectMapper.treeToValue(linksNode, Links::class.java)
        } catch (e: Exception) {
            // Any conversion failure is rethrown as IOException, which matches the declared
            // @Throws.
            throw IOException("Failed to parse Links from JsonNode", e)
        }
    }
}
