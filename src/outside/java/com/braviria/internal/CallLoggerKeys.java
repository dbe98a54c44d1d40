/*
 * A single shared ktor AttributeKey, used to store and fetch one value in ktor Attributes.
 */
package com.braviria.internal;

import io.ktor.util.AttributeKey;

public abstract class CallLoggerKeys {
   public static final AttributeKey CALL_LOGGER_KEY = new AttributeKey("BraviriaCallLogger");
}
