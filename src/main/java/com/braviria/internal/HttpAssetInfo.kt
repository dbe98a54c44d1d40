/*
 * Wraps one asset description read from JSON. The name and uri keys are required and read at
 * construction, so a missing key or a malformed URL throws then. Equality and hashing follow the
 * wrapped JSON object.
 */
package com.braviria.internal

import java.net.URL

import org.json.JSONObject

internal class HttpAssetInfo(
    val json: JSONObject
) {
    @Suppress("MemberVisibilityCanBePrivate")
    val name : String = json.getString("name")

    val uri : URL = URL(json.getString("uri"))

    /**
     * An absent key counts as not cacheable.
     */
    val cacheable : Boolean = json.optBoolean("isCacheable", false)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is HttpAssetInfo) return false
        if (json != other.json) return false
        return true
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "HttpAssetInfo $json"
    }
}
