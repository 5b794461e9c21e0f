package chat.allay.core

/**
 * Error codes grouped by what an admin can do about them (`BillingCommands.hint`). Each code of
 * [TOKEN] and [PROVIDER] has its own `billing.hint.<CODE>` text.
 */
object ErrorCodes {
    /** The server.token is wrong or missing: fix the config. */
    val TOKEN = setOf("TOKEN_INVALID", "TOKEN_REQUIRED")

    /** The hosted service wants a paid plan: `/allay link`. `LICENSE_REQUIRED` is here for hosted mode. */
    val SUBSCRIPTION = setOf("LICENSE_REQUIRED", "SUBSCRIPTION_INACTIVE", "SUBSCRIPTION_EXPIRED")

    /** The BYOK provider refused: its key, model or endpoint ({key}, {model}, {url} in the text). */
    val PROVIDER = setOf("PROVIDER_KEY_INVALID", "PROVIDER_MODEL_UNKNOWN", "PROVIDER_UNREACHABLE")
}
