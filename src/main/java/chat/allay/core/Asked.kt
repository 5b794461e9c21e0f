package chat.allay.core

/**
 * Which kind of ask was made, named by its [key].
 */
enum class Asked(val key: String) {
    /**
     * Each key is its constant's name in lower case.
     */
    ASK("ask"),
    ASKALL("askall"),
    ASKX("askx"),
    ;

    companion object {
        /** [Run.Mode.ASKX] is always ASKX; otherwise [all] picks ASKALL over ASK. */
        fun of(mode: Run.Mode, all: Boolean): Asked =
            if (mode == Run.Mode.ASKX) ASKX else if (all) ASKALL else ASK
    }
}
