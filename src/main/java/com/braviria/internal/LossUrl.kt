/*
 * Parses a JSON entry into a URL with response and retry options; construction throws if "uri" is
 * missing or malformed.
 */
package com.braviria.internal

import java.net.URL
import org.json.JSONObject

internal class LossUrl(val json: JSONObject) {
    val url = URL(json.getString("uri"))
    val acceptOnly2xx = json.optBoolean("acceptOnly2xx", true)
    val maxRetries = json.optInt("maxRetries", 0)

    /**
     * Equality and hashing both delegate to the wrapped JSONObject, not to the parsed fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LossUrl) return false
        if (json != other.json) return false
        return true
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "LossUrl $json"
    }
}
