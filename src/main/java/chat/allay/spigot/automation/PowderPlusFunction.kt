package chat.allay.spigot.automation

/**
 * Adds both operands; Int addition wraps around on overflow.
 */
private object PowderPlusFunction : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
