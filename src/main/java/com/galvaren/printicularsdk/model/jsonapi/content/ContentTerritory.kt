/*
 * Models a ContentTerritory JSON:API resource with an id, creation and update timestamps kept as
 * strings, and a linked V2Territory.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.V2Territory
import java.io.Serializable

@Type("ContentTerritory")
class ContentTerritory: Serializable {

    @Id
    var id: String? = null

    @JsonProperty("created_at")
    lateinit var createdAt: String

    /**
     * The JSON:API converter fills this from the relationship; callers can read it but not assign
     * it.
     */
    @Relationship("territory")
    var territory: V2Territory? = null
        private set

    @JsonProperty("updated_at")
    lateinit var updatedAt: String

}
