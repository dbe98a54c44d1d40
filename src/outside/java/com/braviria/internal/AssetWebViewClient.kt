/*
 * WebView client that serves requests for the asset loader's default domain through
 * WebViewAssetLoader and passes every other request to the default handling. Page-finished and
 * renderer-gone callbacks are republished as shared flows for collectors elsewhere.
 */
package com.braviria.internal

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class AssetWebViewClient(
    private val assetLoader: WebViewAssetLoader,
) : WebViewClient() {
    /**
     * tryEmit never suspends. With no collectors an event is simply dropped, and once ten events
     * are waiting for slow collectors, further ones are also dropped.
     */
    private val pageFinishedSink = MutableSharedFlow<Pair<WebView, String>>(extraBufferCapacity = 10)
    val pageFinishedEvents: SharedFlow<Pair<WebView, String>> = pageFinishedSink.asSharedFlow()

    private val renderGoneSink = MutableSharedFlow<String>(extraBufferCapacity = 10)
    val renderGoneEvents: SharedFlow<String> = renderGoneSink.asSharedFlow()

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        pageFinishedSink.tryEmit(view to url)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        val log = "WebViewClient Chromium process crashed - detail.didCrash(): ${detail?.didCrash() == true}"
        LogCategory.ADS.log(null, RenderProcessGoneMessage(log))
        renderGoneSink.tryEmit(log)
        // Returning true tells the WebView the app handled the renderer loss, so the app process
        // is not killed; that WebView can no longer be used.
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val parsedUri = request.url
        // Only the loader's default domain is intercepted; other hosts load over the network as
        // usual.
        return if (parsedUri.authority == WebViewAssetLoader.DEFAULT_DOMAIN) {
            assetLoader.shouldInterceptRequest(parsedUri)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }
}
