package chat.allay.core.tools

/**
 * Caches the last built [Catalog]. It is reused while the key is unchanged
 * and it is younger than [maxAgeMillis] by [clock].
 */
class CatalogCache(
    private val maxAgeMillis: Long = Long.MAX_VALUE,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var key: List<Any?>? = null
    private var catalog: Catalog? = null
    private var builtAt = 0L

    /**
     * build runs under the lock, so concurrent callers wait instead of building twice.
     */
    @Synchronized
    fun get(key: List<Any?>, build: () -> Catalog): Catalog {
        val now = clock()
        // Keys compare by List equality, element by element.
        catalog?.takeIf { this.key == key && now - builtAt < maxAgeMillis }?.let { return it }
        return build().also {
            this.key = key
            catalog = it
            builtAt = now
        }
    }

    @Synchronized
    fun clear() {
        key = null
        catalog = null
    }
}
