/*
 * Fills the agreement page's {{projectId}}, {{publisher}}, {{host}} and {{localization}} markers.
 * Each value is HTML-escaped first, so a publisher name such as "A & B" appears as text and not as
 * markup. Every occurrence of a marker is replaced.
 */
package games.my.mrgs.gdpr.internal

import android.text.TextUtils

/**
 * Puts the project, publisher, host and language into the agreement page's {{placeholders}}.
 */
internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisher: String,
    private val html: String,
    private val host: String,
    private val localization: String
) {
    fun buildHtml(): String = html
        .replace("{{projectId}}", TextUtils.htmlEncode(projectId))
        .replace("{{publisher}}", TextUtils.htmlEncode(publisher))
        .replace("{{host}}", TextUtils.htmlEncode(host))
        .replace("{{localization}}", TextUtils.htmlEncode(localization))
}
