/*
 * An image resource of JSON:API type images. Server attributes come from deserialization, while
 * fields marked @JsonIgnore and @Transient hold local state kept out of both JSON and Java
 * serialization. Equality rests on a case-insensitive match of the checksum or, failing that, of
 * the external URL.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.core.models.SourceTypeEnum
import java.io.Serializable

@Type("images")
class Image : Serializable {

    @Id
    var id: String? = null

    /**
     * Lateinit: if a response lacks key, reading it throws UninitializedPropertyAccessException.
     */
    @JsonProperty("key")
    lateinit var key: String

    @JsonProperty("updated_at")
    var updatedAt: String? = null
        private set

    @JsonProperty("updater_client_id")
    var updaterClientId: Int? = null
        private set

    @JsonProperty("bytesize")
    var bytesize: Long? = null

    @JsonProperty("filename")
    var filename: String? = null

    @JsonProperty("user_id")
    var userId: Int? = null
        private set

    @JsonProperty("creator_client_id")
    var creatorClientId: Int? = null
        private set

    @JsonProperty("device_token")
    var deviceToken: String? = null
        private set

    /**
     * The transient fields are not restored by Java deserialization, so on a restored instance the
     * lateinit ones are unset and throw when read.
     */
    @JsonIgnore
    @Transient
    var transformId: String? = null

    @JsonIgnore
    @Transient
    lateinit var source: SourceTypeEnum

    /**
     * New instances start at -1, but an instance restored by Java deserialization gets 0, since
     * its field initializer does not run.
     */
    @JsonIgnore
    @Transient
    var sortOrder: Int = -1

    @JsonIgnore
    @Transient
    lateinit var filterName: String

    @JsonProperty("created_at")
    var createdAt: String? = null
        private set

    @JsonProperty("external_url")
    var externalUrl: String? = null

    @JsonProperty("checksum")
    var checksum: String? = null

    @JsonProperty("pixel_width")
    var pixelWidth: Int? = null

    @JsonProperty("pixel_height")
    var pixelHeight: Int? = null

    @JsonIgnore
    @Transient
    lateinit var mimeType: String

    override fun equals(other: Any?): Boolean {
        if (other is Image) {
            // Either match is enough. Checksums "ABC" and "abc" make two images equal even when
            // their URLs differ, and a null checksum on this side leaves only the URL test.
            return (checksum != null && checksum.equals(other.checksum, true)) ||
                    (externalUrl != null && externalUrl.equals(other.externalUrl, true))
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        // Constant, since equality may rest on either the checksum or the external URL alone.
        return 0
    }
}
