package chat.allay.core

import java.time.Instant
import java.time.OffsetDateTime

/**
 * An ISO-8601 instant, parsed as an [Instant] or else as an [OffsetDateTime]. `null` if neither fits.
 */
internal fun instant(iso: String): Instant? =
    runCatching { Instant.parse(iso) }
        .recoverCatching { OffsetDateTime.parse(iso).toInstant() }
        .getOrNull()
