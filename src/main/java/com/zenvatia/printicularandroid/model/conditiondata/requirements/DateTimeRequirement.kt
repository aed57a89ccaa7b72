package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Met while the current time lies between the start and end dates (ISO 8601 with an offset, e.g.
 * "2024-05-01T00:00:00+00:00" or "...Z"). A date that cannot be read fails the condition.
 */
class DateTimeRequirement(private val endDate: String, private val startDate: String) : Condition {
    override fun isMet(printicularOrder: PrinticularOrder): Boolean {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return try {
            val now = System.currentTimeMillis()
            val start = format.parse(startDate)?.time ?: return false
            val end = format.parse(endDate)?.time ?: return false
            now in start..end
        } catch (e: ParseException) {
            false
        }
    }
}
