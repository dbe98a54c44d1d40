package games.my.mrgs.gdpr.internal

import java.io.Serializable

/**
 * What the agreement screen shows: the page in assets, its background and the values put into it.
 */
class ShowOptions(
    val fileName: String,
    val backgroundColor: Int,
    val projectId: String,
    val publisher: String,
    val host: String,
    val localization: String,
    val isExternalLinksInWebViewAllowed: Boolean
) : Serializable
