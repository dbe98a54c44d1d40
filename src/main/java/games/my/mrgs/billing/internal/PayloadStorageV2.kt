/*
 * Keeps per-product developer payload, promo code and user id, and persists them to
 * developerPayload.dat under the pasteboard path. The file is read once, on the first access to
 * the map. Each put or remove rewrites the whole file from memory as an encoded JSON object whose
 * values are record JSON held as strings; loadPayloads reads the same shape back.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class PayloadStorageV2 {

    /**
     * The file read waits until a method first touches the map. loadPayloads returns a read-only
     * Map, so it is copied into a mutable ConcurrentHashMap.
     */
    private val payloads = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConcurrentHashMap(loadPayloads())
    }

    fun getDeveloperPayload(productId: String): String {
        // Returns an empty string both when no record exists and when its developerPayload is
        // null.
        return payloads.value[productId]?.developerPayload.orEmpty()
    }

    fun getPromoCode(productId: String): String? {
        return payloads.value[productId]?.promoCode
    }

    fun removePayload(productId: String) {
        payloads.value.remove(productId)

        // Saves even when nothing was removed, rewriting the file with the same content.
        save()
    }

    fun getUserIdOrDefault(productId: String, default: String?) : String? = payloads.value[productId]?.userId ?: default

    fun save() {
        val jsonObject = JSONObject()
        payloads.value.forEach {
            // The value is the record's JSON text, not a nested object. putOpt skips null fields,
            // so a record holding only promo code P is stored as the string {"promo_code":"P"}.
            jsonObject.putOpt(it.key, it.value.toJson().toString())
        }

        val records = jsonObject.toString().toByteArray()
        val encodeKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).toByteArray()
        val encodedRecords = MRGS.encode(records, encodeKey)
        MRGSFileManager.writeFile(encodedRecords, MRGSFileManager.getPastboardPath() + "developerPayload.dat")
    }

    fun putPayload(productId: String, userId: String, developerPayload: String?, promoCode: String?) {
        // An existing record is reused, but all three fields are overwritten below, so passing
        // null for developerPayload or promoCode clears a stored value.
        val payloadRecord = payloads.value[productId] ?: PayloadRecord().also { payloads.value[productId] = it }

        payloadRecord.userId = userId
        payloadRecord.developerPayload = developerPayload
        payloadRecord.promoCode = promoCode

        save()
    }

    class PayloadRecord {

        var developerPayload: String? = null
        var promoCode: String? = null
        var userId: String? = null

        constructor()
        constructor(json: JSONObject) : this() {
            // A missing key leaves its field null, which matches toJson omitting null fields.
            if (json.has("developerPayload")) {
                developerPayload = json.optString("developerPayload")
            }
            if (json.has("promo_code")) {
                promoCode = json.optString("promo_code")
            }
            if (json.has("userId")) {
                userId = json.optString("userId")
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                putOpt("developerPayload", developerPayload)
                putOpt("promo_code", promoCode)
                putOpt("userId", userId)
            }
        }
    }

    companion object {
        @JvmStatic
        fun loadPayloads(): Map<String, PayloadRecord> {
            val encodedRecords = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "developerPayload.dat")
            // A missing or empty file yields an empty map. Decode and top-level parse failures
            // below also yield one, while a single unreadable record is logged and skipped.
            if (encodedRecords == null || encodedRecords.isEmpty()) return emptyMap()

            val key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).toByteArray()
            val decodedRecords = MRGS.decode(encodedRecords, key)
            if (decodedRecords == null || decodedRecords.isEmpty()) {
                MRGSLog.error("MRGSBank couldn't decode payload")
                return emptyMap()
            }

            val data = decodedRecords.toString(Charsets.UTF_8)
            val jsonObject = try { JSONObject(data) } catch (e: Exception) {
                MRGSLog.error("MRGSBank couldn't create a json object", e)
                return emptyMap()
            }

            return buildMap {
                jsonObject.keys().forEach {
                    try {
                        put(it, PayloadRecord(JSONObject(jsonObject.getString(it))))
                    } catch (e: Exception) {
                        MRGSLog.error("MRGSBank couldn't read a record", e)
                    }
                }
            }
        }
    }
}
