/*
 * Writes log records into the builder's JSON under the messages key, as an array of objects
 * holding tsMs and msg in list order.
 */
package com.braviria.internal

import org.json.JSONArray
import org.json.JSONObject

internal class LogRecordsJsonWriter(messages: ArrayList<LogRecord>) : (JsonBuilder) -> Unit {
    val messages: List<LogRecord> = messages

    override fun invoke(builder: JsonBuilder) {
        val array = JSONArray()

        for (message in messages) {
            val map = JSONObject()

            map.put("tsMs", message.timestamp)
            map.put("msg", message.msg)

            array.put(map)
        }

        builder.json.put("messages", array)
    }
}
