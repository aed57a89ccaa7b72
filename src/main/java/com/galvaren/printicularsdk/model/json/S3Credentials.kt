/*
 * Carries upload credentials read from JSON and works out when they expire. After Jackson sets the
 * fields, assignExpirationTimeFromPolicy must be called: it base64-decodes the policy and copies
 * its top-level expiration into expirationTime. isExpired then compares that instant with the
 * current time. Until a call succeeds, expirationTime stays -1 and isExpired reports true.
 */
package com.galvaren.printicularsdk.model.json

import android.util.Base64
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class S3Credentials {

    companion object {

        private const val EXPIRATION = "expiration"

        /**
         * One mapper is shared by all instances and is used only to read the decoded policy.
         */
        private val objectMapper = ObjectMapper()
    }

    @JsonProperty("accessKeyId")
    var accessKeyId: String? = null
        private set

    @JsonProperty("bucket")
    var bucket: String? = null
        private set

    @JsonProperty("location")
    var location: String? = null
        private set

    @JsonProperty("policy")
    var policy: String? = null
        private set

    @JsonProperty("signature")
    var signature: String? = null
        private set

    /**
     * Epoch milliseconds; -1 means no expiry has been parsed yet.
     */
    var expirationTime: Long = -1

    fun assignExpirationTimeFromPolicy() {
        if (policy.isNullOrEmpty()) {
            return
        }

        val byteArrayPolicy = Base64.decode(policy, Base64.DEFAULT)
        val policyJson = String(byteArrayPolicy)

        if (policyJson.isEmpty()) {
            return
        }

        // Only the top-level keys of the policy are looked at. Malformed JSON makes readValue
        // throw out of this method, since only ParseException is caught below.
        val policyRootJson = objectMapper.readValue(policyJson, MutableMap::class.java) as Map<String, Any>

        if (policyRootJson.containsKey(EXPIRATION)) {
            // Rewrites the "Z" UTC marker into an explicit "+00:00" offset before parsing. The
            // pattern also requires milliseconds, so a value without them fails to parse.
            val expirationString = policyRootJson[EXPIRATION].toString().replace("Z","+00:00")
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            try
            {
                // A parse failure is printed and swallowed, leaving expirationTime at its earlier
                // value.
                expirationTime = dateFormatter.parse(expirationString).time
            }
            catch ( parseException : ParseException) {
                parseException.printStackTrace()
            }
        }
    }

    val isExpired: Boolean
        get() {
            // A non-positive time, including the -1 default, counts as expired, so credentials
            // whose policy was never parsed are treated as unusable.
            if (expirationTime <= 0) {
                return true
            }
            val expCalendar = GregorianCalendar()
            expCalendar.timeInMillis = expirationTime
            val expirationDate = expCalendar.time
            val currentDate = Calendar.getInstance().time
            // Expired only once the current time is strictly after the expiry instant.
            return expirationDate.before(currentDate)
        }
}
