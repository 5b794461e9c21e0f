package chat.allay.spigot.automation

import chat.allay.core.tools.Brewing

object Stands {
    const val TYPE = "brew"

    /**
     * One blaze powder fuels twenty brewing cycles in a stand.
     */
    private const val BREWS_PER_POWDER = 20

    private const val MAX_BOTTLES = 64

    private val water = potion(Brewing.WATER)
}
