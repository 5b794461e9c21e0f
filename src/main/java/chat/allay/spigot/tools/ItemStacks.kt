package chat.allay.spigot.tools

import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Facts
import chat.allay.core.tools.ItemData
import chat.allay.core.tools.Items
import chat.allay.core.tools.Mechanics
import chat.allay.core.tools.Spot
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import org.bukkit.Bukkit
import org.bukkit.FireworkEffect
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Tag
import org.bukkit.World
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeModifier
import org.bukkit.block.ShulkerBox
import org.bukkit.entity.Player
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ArmorMeta
import org.bukkit.inventory.meta.BlockStateMeta
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.inventory.meta.BundleMeta
import org.bukkit.inventory.meta.Damageable
import org.bukkit.inventory.meta.EnchantmentStorageMeta
import org.bukkit.inventory.meta.FireworkEffectMeta
import org.bukkit.inventory.meta.FireworkMeta
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.LeatherArmorMeta
import org.bukkit.inventory.meta.MapMeta
import org.bukkit.inventory.meta.PotionMeta
import org.bukkit.inventory.meta.Repairable
import org.bukkit.inventory.meta.SuspiciousStewMeta
import org.bukkit.inventory.meta.WritableBookMeta
import org.bukkit.potion.PotionEffect
import java.util.Locale

/** Serializes this item into [ItemData]; null for a null, air or empty stack. */
fun ItemStack?.data(full: Boolean = false): ItemData? {
    // A stack with a count of zero or less is treated like air, so callers see null for every
    // empty slot.
    if (this == null || type.isAir || amount <= 0) return null

    // The meta is read once and may be null. Every field below reads this same snapshot.
    val meta = itemMeta
    return ItemData(
        id = type.key.key,
        count = amount,
        name = meta?.takeIf { it.hasDisplayName() }?.displayName,
        enchants = enchantments.entries.associate { (enchant, level) -> enchant.key.key to level },
        storedEnchants = (meta as? EnchantmentStorageMeta)
            ?.storedEnchants?.entries?.associate { (enchant, level) -> enchant.key.key to level }
            ?: emptyMap(),
        maxDurability = type.maxDurability,
        damage = (meta as? Damageable)?.damage ?: 0,
        potion = potion(meta),
        trim = (meta as? ArmorMeta)?.takeIf { it.hasTrim() }?.trim
            ?.let { ItemData.Trim(it.pattern.key.key, it.material.key.key) },
        contents = contents(this, meta)?.map { it.data() },
        bundle = meta is BundleMeta,
        food = meta?.takeIf { it.hasFood() }?.food
            ?.let { ItemData.Food(nutrition = it.nutrition, saturation = it.saturation) },
        // The details block is only built when a full read is asked for.
        details = if (full) details(this, meta) else null,
    )
}

/** Serializes each stack. */
fun Iterable<ItemStack?>.data(): List<ItemData?> = map { it.data() }

/** Serializes each stack of an array. */
fun Array<out ItemStack?>.data(): List<ItemData?> = map { it.data() }

/** The compact shape of [data], or null for an empty slot. */
fun ItemStack?.compact(slot: Int? = null): JsonObject? = data()?.compact(slot)

/** The full read of [item]; [player], when given, supplies the world and block position of the spot. */
fun detail(item: ItemStack, player: Player?): JsonObject = Items.detail(item.data(full = true)!!,
    player?.location?.let { Spot(player.world.name, it.blockX, it.blockZ) })

/** The carried contents where the meta is the storage, a bundle's list and a shulker box's slots; null where the item carries no
 * container. */
fun contents(item: ItemStack, meta: ItemMeta?): List<ItemStack>? = when {
    // Bundles are matched first, and their items are returned as the meta reports them, air slots
    // included.
    meta is BundleMeta -> meta.items
    // A shulker box with no stored block state reads as an empty container rather than null, so it
    // still counts as a container.
    Tag.SHULKER_BOXES.isTagged(item.type) && meta is BlockStateMeta ->
        if (!meta.hasBlockState()) emptyList() else (meta.blockState as? ShulkerBox)?.inventory?.contents?.toList().orEmpty()
    else -> null
}

/** One effect off its live [PotionEffect]. */
private fun effect(effect: PotionEffect) = ItemData.Effect(
    effect.type.key.key, effect.amplifier,
    duration = effect.duration, infinite = effect.isInfinite, instant = effect.type.isInstant)

/** The potion block for a potion-bearing meta; null when the item bears none. */
private fun potion(meta: ItemMeta?): ItemData.Potion? = when (meta) {
    is PotionMeta -> ItemData.Potion(base = meta.basePotionType?.key?.key,
        baseEffects = meta.basePotionType?.potionEffects.orEmpty().map(::effect),
        customEffects = meta.customEffects.map(::effect))
    is SuspiciousStewMeta -> ItemData.Potion(base = null, baseEffects = emptyList(),
        customEffects = meta.customEffects.map(::effect))
    else -> null
}

/** The vanilla name of a Bukkit modifier operation. */
private fun operation(operation: AttributeModifier.Operation): String = when (operation) {
    // Bukkit operation names map onto the vanilla ids. For example, MULTIPLY_SCALAR_1 with amount
    // 0.5 multiplies the running total by 1.5.
    AttributeModifier.Operation.ADD_NUMBER -> "add_value"
    AttributeModifier.Operation.ADD_SCALAR -> "add_multiplied_base"
    AttributeModifier.Operation.MULTIPLY_SCALAR_1 -> "add_multiplied_total"
}

/**
 * The slot group is carried as its string form, one entry per attribute and modifier pair.
 */
private fun modifiers(entries: Collection<Map.Entry<Attribute, AttributeModifier>>): List<Mechanics.Modifier> = entries.map { (attribute, modifier) ->
    Mechanics.Modifier(attribute.key.key, modifier.amount, operation(modifier.operation), modifier.slotGroup.toString()) }

/** One firework burst off its live effect. */
private fun explosion(effect: FireworkEffect) = ItemData.Explosion(effect.type.name,
    effect.colors.map { it.asRGB() }, effect.fadeColors.map { it.asRGB() }, effect.hasTrail(), effect.hasFlicker())

/** The details block: lore, attribute modifiers, dye, repair cost, book, firework and map data. */
private fun details(item: ItemStack, meta: ItemMeta?): ItemData.Details {
    // The item's own modifiers, and the type's default modifiers over every equipment slot; a slot that fails to read is skipped.
    val own = meta?.takeIf(ItemMeta::hasAttributeModifiers)?.attributeModifiers?.entries().orEmpty()
    // Default modifiers are asked for per equipment slot. A slot whose lookup throws adds nothing
    // instead of failing the whole read.
    val defaults = EquipmentSlot.entries.flatMap { slot -> runCatching { item.type.getDefaultAttributeModifiers(slot).entries() }.getOrDefault(emptyList()) }
        .distinctBy { it.key.key to it.value.key } // the same attribute and modifier key count once
    return ItemData.Details(
        lore = meta?.lore.orEmpty(),
        unbreakable = meta?.isUnbreakable == true,
        attributes = modifiers(own),
        defaultAttributes = modifiers(defaults),
        color = (meta as? LeatherArmorMeta)?.color?.takeIf { it!=Bukkit.getItemFactory().defaultLeatherColor }?.asRGB(),
        repairCost = (meta as? Repairable)?.takeIf { it.hasRepairCost() && it.repairCost>0 }?.repairCost,
        book = when {
            // A BookMeta is also a WritableBookMeta, so this case must stay ahead of the writable
            // one. A BookMeta on any other type falls through to a page count only.
            meta is BookMeta && item.type==Material.WRITTEN_BOOK -> ItemData.Book.Written(
                if (meta.hasTitle()) meta.getTitle() else null, if (meta.hasAuthor()) meta.getAuthor() else null,
                (meta.getGeneration() ?: BookMeta.Generation.ORIGINAL).name.lowercase(Locale.ROOT), meta.pageCount)
            meta is WritableBookMeta -> ItemData.Book.Writable(meta.pageCount)
            else -> null
        },
        firework = when {
            // A rocket carries a flight power and a list of bursts. A single star below carries
            // one burst and no power.
            meta is FireworkMeta ->
                ItemData.Firework(meta.power, meta.effects.map(::explosion))
            // A star with no effect set gives null rather than an empty firework.
            meta is FireworkEffectMeta ->
                meta.effect?.let { ItemData.Firework(null, listOf(explosion(it))) }
            else -> null
        },
        map = when {
            // Only filled maps get a map block. A filled map with no view attached still gets one,
            // flagged true, so it differs from a non-map item.
            item.type!=Material.FILLED_MAP -> null
            else -> (meta as? MapMeta)?.mapView?.let { ItemData.MapInfo(false, it.scale.value.toInt(), it.centerX, it.centerZ,
                it.getWorld()?.name, it.getWorld()?.let { world -> Dimensions.id(world) }, it.isLocked) }
                ?: ItemData.MapInfo(true) // no map view attached
        },
    )
}

/** [Facts.place] measured from [from]'s x and z. */
fun JsonObjectBuilder.place(x: Int, y: Int?, z: Int, from: Location) =
    Facts.place(this, x, y, z, from.x, from.z)
