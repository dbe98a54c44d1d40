/*
 * Rewrites each request's host to the HostProvider's current choice and reports DNS failures back
 * to it. Requests already on the current base or API host pass through unchanged. Other requests
 * get the API host or the base host, depending on ApiUtils.isApiHost. An UnknownHostException goes
 * to HostProvider.onHandle and is then rethrown.
 */
package games.my.mrgs.internal.api

import android.net.Uri

import games.my.mrgs.MRGSLog

import java.io.IOException
import java.net.UnknownHostException
import java.util.Objects

internal class HostSwapInterceptor(val provider: HostProvider = HostProvider.instance) :
    Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        Objects.requireNonNull(chain, "Chain is null")

        val request = chain.request()
        if (!provider.isEnabled) {
            return chain.proceed(chain.request())
        }

        val host = request.url.host
        // These values are read once before the comparison, so the rewrite below uses them even if
        // the provider swaps during this call.
        val hostToUse = provider.currentHost
        val apiHost = provider.currentApiHost

        if (host == hostToUse || host == apiHost) {
            return proceed(chain, request)
        }
        val chosenHost = if (ApiUtils.isApiHost(host)) {
            apiHost
        } else {
            hostToUse
        }
        val newUrl = try {
            // Only the authority is replaced; the scheme, path and query stay as they were.
            Uri.parse(request.url().toString()).buildUpon().encodedAuthority(chosenHost).build()
                .toString()
        } catch (e: Exception) {
            MRGSLog.error("HostSwap couldn't change host $host to $chosenHost")
            // If the URL can't be rebuilt, the original request is sent unchanged.
            return proceed(chain, request)
        }
        val newRequest = request.newBuilder().url(newUrl).build()
        return proceed(chain, newRequest)
    }

    @Throws(IOException::class)
    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        try {
            return chain.proceed(request)
        } catch (e: UnknownHostException) {
            provider.onHandle(request.url.toString(), e)
            // The exception is rethrown, so this request still fails; only later requests pick up
            // a swapped host.
            throw e
        }
    }
}
