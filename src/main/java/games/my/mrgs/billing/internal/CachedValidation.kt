/*
 * Holds one transaction's validation result together with its user id and a timestamp, and
 * converts it to and from a JSONObject with the keys transactionId, userId, timestamp and
 * validationResult. The JSON constructor reads the same keys that toJson writes, so a saved entry
 * can be read back unchanged. Equality and hashing use only transactionId and userId, so two
 * entries for the same transaction and user compare equal whatever their timestamps or results.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONException
import org.json.JSONObject

class CachedValidation {
    private val transactionId: String
    private val timestamp: Long
    private val userId: String
    private val validationResult: JSONObject

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getTransactionId(): String {
        return transactionId
    }

    fun getUserId(): String {
        return userId
    }

    fun getValidationResult(): JSONObject {
        return validationResult
    }

    /**
     * Throws JSONException if any of the four keys is missing or has the wrong type, so no partly
     * filled instance is built.
     */
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) {
        transactionId = jsonObject.getString("transactionId")
        userId = jsonObject.getString("userId")
        timestamp = jsonObject.getLong("timestamp")
        validationResult = jsonObject.getJSONObject("validationResult")
    }

    constructor(transactionId: String, userId: String, validationResult: JSONObject) {
        // A new entry takes the current time from MRGS.timeUnix, while the JSON constructor
        // restores the saved timestamp instead.
        timestamp = MRGS.timeUnix()
        this.transactionId = transactionId
        this.userId = userId
        this.validationResult = validationResult
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("transactionId", transactionId)
        jsonObject.put("userId", userId)
        jsonObject.put("timestamp", timestamp)
        jsonObject.put("validationResult", validationResult)
        return jsonObject
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val that = other as CachedValidation
        return transactionId == that.transactionId && userId == that.userId
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }
}
