/*
 * Holds one log message with its timestamp. Two records are equal only when both fields match, and
 * the hash combines the same two fields, so equal records hash alike.
 */
package com.braviria.internal

internal class LogRecord(
    msg: String,
    val timestamp: Long,
) {
    val msg: String = msg

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogRecord) return false
        if (timestamp != other.timestamp) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        return timestamp.hashCode() * 31 + msg.hashCode()
    }

    override fun toString(): String {
        return "LogRecord(timestamp=$timestamp, msg=$msg)"
    }
}
