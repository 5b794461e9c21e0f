package chat.allay.core.tools

/** The inventory slots an anvil plan may work on, named as players see them, and how one is picked. */
object AnvilTargets {
    /** Every player inventory slot: hotbar 0–8, inventory 9–35, armour 36–39, offhand 40. */
    val ALL: List<Int> = (0..40).toList()

    /** The worn armour slots, boots to helmet. */
    val ARMOR: IntRange = 36..39

    private val WORN = listOf("boots", "leggings", "chestplate", "helmet")

    /** Where [slot] is, [hand] being the held hotbar slot. */
    fun label(slot: Int, hand: Int): String = when (slot) {
        hand -> "hand"
        in 0 until 9 -> "hotbar ${slot + 1}"
        in 9 until 36 -> "inventory row ${(slot - 9) / 9 + 1} column ${(slot - 9) % 9 + 1}"
        in ARMOR -> "worn: ${WORN[slot - 36]}"
        else -> "offhand"
    }

    /** An item that could be the target: its [slot], item [id] and what it would [gain]. */
    class Option(val slot: Int, val id: String, val gain: Int)

    /** The target found: [One] slot, several to [Choose] from, or [None]. */
    sealed class Pick {
        class One(val slot: Int) : Pick()
        class Choose(val options: List<Option>) : Pick()
        object None : Pick()
    }

    /** One option as it stands, the held one among several, else the choice, most gain first. */
    fun pick(options: List<Option>, hand: Int): Pick = when {
        options.isEmpty() -> Pick.None
        options.size == 1 -> Pick.One(options.single().slot)
        options.any { it.slot == hand } -> Pick.One(hand)
        else -> Pick.Choose(options.sortedWith(compareByDescending<Option> { it.gain }.thenBy { it.slot }))
    }
}
