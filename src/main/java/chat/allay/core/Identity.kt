package chat.allay.core

import java.util.logging.Logger

/**
 * Links the server with the backend when there is no license, so that the backend gives it an
 * identity.
 */
class Identity(
    private val billing: Billing,
    private val config: Config,
    private val serverName: () -> String?,
    private val log: Logger,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * Volatile so the checks made outside the lock see values written inside it.
     */
    @Volatile
    private var settled = false

    @Volatile
    private var lastTry: Long? = null

    /**
     * Links the server if there is no license yet. Does nothing once linked. Failures are logged,
     * not thrown.
     */
    fun ensure() {
        if (settled) return
        // Only a BYOK setup without a server token asks.
        if (!config.provider.byok) return
        if (config.server.token.isNotEmpty()) return

        when {
            billing.license.read() != null -> return

            billing.license.broken -> return
            else -> Unit
        }

        // Rechecked under the lock because another thread may have linked or tried since the first
        // checks.
        synchronized(this) {
            if (settled) return
            if (billing.license.read() != null) return

            // At most one attempt per RETRY_MS.
            val last = lastTry
            if (last != null && now() - last < RETRY_MS) return
            // Recorded before the call, so a failed link at 0 ms blocks the next try until 60000
            // ms.
            lastTry = now()

            try {
                val claim = billing.link(serverName())
                // Set only on success; a failure leaves it false so a later ensure() can retry.
                settled = true
                if (claim.billing && claim.license != null) {
                    log.info(
                        "The backend gave this server a license as its identity; it's in license.key (it pays for nothing)",
                    )
                }
            } catch (e: Exception) {
                val err = e as? ApiErrorException
                // The API error code when there is one, otherwise the exception class name; the
                // message is not logged.
                val cause = err?.apiError?.code ?: e.javaClass.simpleName
                log.warning("Couldn't get a license as this server's identity: $cause")
            }
        }
    }

    companion object {
        /**
         * Minimum time between two attempts to link the server, in milliseconds.
         */
        const val RETRY_MS = 60_000L
    }
}
