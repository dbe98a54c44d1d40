package com.braviria

import android.content.Context

import com.braviria.internal.AdCounterHolder
import com.braviria.internal.AnalyticsTracker
import com.braviria.internal.AppKeyException
import com.braviria.internal.AppKeyValidator
import com.braviria.internal.InitializationException
import com.braviria.internal.KoinApplicationHolder

import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The SDK's entry point. The one instance exists before any Context, so adapters can hold it from
 * construction; initialize checks the app key and starts the SDK's own Koin application once.
 */
public class Braviria private constructor() {
    @Volatile
    public var isInitialized: Boolean = false
        private set

    public val version: String = "0.0.7"

    public val config: BraviriaConfig = BraviriaConfig()

    /**
     * A malformed key fails with the validator's message; calls after a successful start do
     * nothing.
     */
    @Throws(InitializationException::class)
    public fun initialize(context: Context, appKey: String) {
        try {
            AppKeyValidator.validate(appKey)
        } catch (e: AppKeyException) {
            throw InitializationException(e.message, e)
        }
        synchronized(this) {
            if (isInitialized) return
            KoinApplicationHolder.koinApplication = koinApplication {
                modules(module {
                    single { AnalyticsTracker(config, appKey) }
                    single { AdCounterHolder() }
                })
            }
            isInitialized = true
        }
    }

    public companion object {
        @JvmField
        public val instance: Braviria = Braviria()

        @JvmStatic
        public fun getInstance(): Braviria = instance
    }
}
