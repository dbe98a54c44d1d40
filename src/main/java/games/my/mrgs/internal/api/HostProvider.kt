/*
 * Keeps the host the SDK talks to, persisted in user defaults, plus a pool of two supported hosts
 * to fall back through. onHandle takes the URL of a request that failed with UnknownHostException,
 * maps an API host back to its base host, and checks that host is supported before calling
 * swapHost. swapHost drops the blocked host from the pool and moves to the next remaining one,
 * saving that choice across restarts. isEnabled turns the whole mechanism off.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog

import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingDeque

internal class HostProvider {

    @Volatile
    var isEnabled: Boolean = true

    /**
     * The pool starts with both supported hosts and hosts are only ever removed from it. Once it
     * is empty, onHandle stops swapping.
     */
    private val availableHosts: LinkedBlockingDeque<String> = LinkedBlockingDeque(SUPPORTED_DEFAULT_HOSTS)

    @Volatile
    var currentHost: String = MRGS.getUserDefaults(KEY_CURRENT_HOST, DEFAULT_MAIN_HOST)
        private set

    init {
        // A stored empty value falls back to the main host.
        if (currentHost.isEmpty()) {
            currentHost = DEFAULT_MAIN_HOST
        }
    }

    val currentApiHost: String
        get() = ApiUtils.toApiHost(currentHost)

    fun onHandle(failedUrl: String, error: UnknownHostException) {
        if (!isEnabled) {
            return
        }
        MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")
        try {
            if (availableHosts.isEmpty()) {
                MRGSLog.warning("HostProvider, swapping host is skipped, cause pool of available hosts is exhausted")
                return
            }
            val uri = URI.create(failedUrl)

            // api hosts map back to their base host
            val host = if (uri.host!!.contains("-api")) {
                uri.host!!.replace("-api", "")
            } else {
                uri.host
            }
            if (host.isNullOrEmpty()) {
                throw IllegalStateException("Couldn't read host: $failedUrl")
            }
            // Unsupported hosts are rejected here, and the catch below logs them without swapping.
            if (host !in SUPPORTED_DEFAULT_HOSTS) {
                throw IllegalStateException("Unknown host, this url should be here: $failedUrl")
            }
            swapHost(host)
        } catch (e: Exception) {
            MRGSLog.error("HostProvider: couldn't swap hosts, cause: " + e.message, e)
        }
    }

    /**
     * The outer check skips the lock when another thread has already swapped. The inner check lets
     * only one thread act on the same failure. For example, a blocked "mrgs.my.games" is removed
     * and peek returns "mrgs.mg-inf.com", which becomes current and is saved.
     */
    fun swapHost(blockedHost: String) {
        if (currentHost == blockedHost) {
            synchronized(this) {
                if (currentHost == blockedHost) {
                    if (availableHosts.remove(blockedHost)) {
                        MRGSLog.error("Added $blockedHost to blocked list, cause this host doesn't work.")
                    }
                    currentHost = availableHosts.peek() ?: DEFAULT_MAIN_HOST
                    MRGS.setUserDefaults(KEY_CURRENT_HOST, currentHost)
                }
            }
        }
    }

    companion object {

        private const val KEY_CURRENT_HOST = "hostProvider.currentHost"

        /**
         * This evaluates to "mrgs.my.games".
         */
        val DEFAULT_MAIN_HOST: String = "mrgs.my.games/".replace("/", "")

        @JvmStatic
        val instance: HostProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HostProvider()
        }

        private val SUPPORTED_DEFAULT_HOSTS = listOf(DEFAULT_MAIN_HOST, "mrgs.mg-inf.com")
    }
}
