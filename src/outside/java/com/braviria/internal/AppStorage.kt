/*
 * Groups storage handles created lazily on first use: preferences and one shared editor, the files
 * and cache directories, and JSON stores under files.
 */
package com.braviria.internal

import android.content.Context

internal class AppStorage(val context: Context, val prefsProvider: Lazy<AptPrefs>) {
    val prefs by lazy { prefsProvider.value }
    val editor by lazy { prefs.edit() }
    val files by lazy { context.filesDir }
    val cache by lazy { context.cacheDir }
    val keys by lazy { JsonOptionsStorage<AptKey>(files) { it.name } }
    val settings by lazy { JsonOptionsStorage<AptSettings>(files) { it::class.java.simpleName } }
}
