package com.braviria.internal

/**
 * The SDK's core services as one Koin type; the mediation adapter only declares a lazy lookup of it.
 */
internal class CoreModule
