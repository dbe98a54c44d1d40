package com.braviria

/**
 * Marks declarations that are public only so that the SDK's own adapters can reach them; they are
 * not part of the API a game calls.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class InternalAPI
