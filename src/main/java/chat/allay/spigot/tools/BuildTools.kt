/*
 * Exposes one client tool that drives a per-player build preview. The preview action loads a
 * catalog schematic away from the main thread, checks it against the player's permission tier and
 * the world's height, and places it in front of the player. Every other action runs inside
 * context.main and edits the player's existing preview: move, rotate and mirror replace its
 * placement, and swap changes its block states, each followed by Previews.changed. Estimate
 * subtracts what the preview already covers from the blueprint's material list, counts matching
 * stacks in nearby sources, and opens an estimate menu alongside the JSON it returns. Failures
 * throw ToolError with a message worded for the model.
 */
package chat.allay.spigot.tools

import chat.allay.core.Permissions
import chat.allay.core.building.Blueprints
import chat.allay.core.building.EstimateSheet
import chat.allay.core.building.Families
import chat.allay.core.building.Materials
import chat.allay.core.building.Placement
import chat.allay.core.tasks.SourceScope
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import chat.allay.spigot.automation.Crafting
import chat.allay.spigot.automation.Sources
import chat.allay.spigot.menus.EstimateMenu

import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.Player

/**
 * Building tools: previewing a catalog build, moving, turning, mirroring and swapping its blocks,
 * and estimating the materials it needs.
 */
object BuildTools {

    /** The scope build materials are looked up in. */
    private val LOOK = SourceScope(acrossDimensions = true)

    /**
     * The only tool this object registers; work that touches the player or the world is wrapped in
     * context.main.
     */
    private val build = object : ClientTool<ToolContext> {
        override val name = "build"
        override val offMain = true

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            // The config is read on every call, so switching building off also blocks edits to a
            // preview that is already shown.
            val config = context.features.config().building
            if (!config.enabled) throw ToolError("building is switched off on this server")
            // Actions match case-insensitively, so "Move" reaches the move branch; a missing
            // action fails before any player lookup.
            val action = args.string("action")?.lowercase() ?: throw ToolError("action is required")
            // Previews load their file off the main thread; every other action runs on the main thread.
            if (action == "preview") return previewBlueprint(context, args)
            return context.main {
                val player = context.requirePlayer()
                // This check runs before the when, so even an unknown action first reports that no
                // preview exists.
                val preview = Previews.of(player) ?: throw ToolError("the player has no build in preview; preview one first")
                when (action) {
                    "clear" -> {
                        Previews.clear(player)
                        ToolOutput(
                            buildJsonObject { put("cleared", true) },
                            context.lang.text("summary.build_cleared"),
                        )
                    }
                    "estimate" -> estimate(context, player, preview)
                    "swap" -> {
                        // Names are lowercased and a leading "minecraft:" is stripped, so
                        // "minecraft:Cobblestone" becomes "cobblestone".
                        val from = args.string("from")?.lowercase()?.removePrefix("minecraft:")
                            ?: throw ToolError("swap needs from: the block it has, like cobblestone")
                        val to = args.string("to")?.lowercase()?.removePrefix("minecraft:")
                            ?: throw ToolError("swap needs to: the block to build with, like stone_bricks")
                        // The target is checked before the source, so a refused target is reported
                        // even when the build lacks the from block.
                        Previews.refusal(to)?.let { throw ToolError(it) }
                        if (!Families.has(preview.states, from)) throw ToolError("the build has no $from")
                        // The list swap returns is added to the output only when it is non-empty.
                        val missing = Previews.swap(preview, from, to)
                        ToolOutput(
                            buildJsonObject {
                                put("swapped", "$from → $to")
                                if (missing.isNotEmpty()) put("missing", buildJsonArray { missing.forEach { add(it) } })
                                put("note", "the preview shows it now; the estimate counts it")
                            },
                            context.lang.text("summary.build_swapped", "from" to from, "to" to to),
                        )
                    }
                    "rotate" -> {
                        // Turns defaults to 1 when absent; unlike move, rotate and mirror run no
                        // fits check before replacing the placement.
                        preview.placement = preview.placement.turned(preview.blueprint, args.int("turns") ?: 1)
                        Previews.changed(preview)
                        ToolOutput(describe(preview), context.lang.text("summary.build_moved"))
                    }
                    "mirror" -> {
                        // Mirroring toggles, so two mirror calls restore the original orientation.
                        preview.placement = preview.placement.copy(mirrored = !preview.placement.mirrored)
                        Previews.changed(preview)
                        ToolOutput(describe(preview), context.lang.text("summary.build_moved"))
                    }
                    "move" -> {
                        // Each offset defaults to 0, and the result is a separate value, so the
                        // preview keeps its old placement unless the fit check passes.
                        val moved = preview.placement.moved(args.int("right") ?: 0, args.int("up") ?: 0, args.int("forward") ?: 0)
                        if (!Previews.fits(preview.world, preview.blueprint, moved)) {
                            // The message is built from the current placement, not the rejected
                            // one, so its up and down figures tell how far the build can still
                            // move from where it stands.
                            throw ToolError(height(preview.world, preview.placement, preview))
                        }
                        preview.placement = moved
                        Previews.changed(preview)
                        ToolOutput(describe(preview), context.lang.text("summary.build_moved"))
                    }
                    else -> throw ToolError("action is preview, move, rotate, mirror, swap, estimate, or clear, not $action")
                }
            }
        }
    }

    val all: List<ClientTool<ToolContext>> =
        listOf(build)

    /**
     * Loads the catalog's schematic, checks it against the player's limits and shows it in front
     * of the player.
     */
    private fun previewBlueprint(context: ToolContext, args: JsonObject): ToolOutput {
        // Id, url, sha256 and bytes are all required; bytes is read from the primitive's content,
        // so both 2048 and "2048" parse.
        val named = args["schematic"] as? JsonObject
            ?: throw ToolError("preview needs schematic from the catalog; update Allay's backend")
        val source = Blueprints.Source(
            id = named.string("id") ?: throw ToolError("the catalog named no id"),
            url = named.string("url") ?: throw ToolError("the catalog named no file"),
            sha256 = named.string("sha256") ?: throw ToolError("the catalog named no hash"),
            bytes = (named["bytes"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
                ?: throw ToolError("the catalog named no size"),
        )
        // The player and permission lookups run on the main thread; the tier is chosen from op
        // status or from whichever Permissions.build node the player holds.
        val (player, limits) = context.main {
            val player = context.requirePlayer()
            if (!player.hasPermission("allay.build")) throw ToolError("the player may not build here")
            player to context.features.config().building.tiers.of(player.isOp) { player.hasPermission(Permissions.build(it)) }
        }
        // Loading runs outside context.main, so fetching and checking the file does not hold the
        // main thread; a Refused error keeps its message when one is set.
        val blueprint = try {
            Previews.blueprints.load(source)
        } catch (error: Blueprints.Refused) {
            throw ToolError(error.message ?: "the build can't be shown")
        }
        // Either limit rejects the build: with maxSize 32, a 10×40×10 build fails on its height
        // even if its block count is within maxBlocks.
        if (blueprint.blocks > limits.maxBlocks || maxOf(blueprint.width, blueprint.height, blueprint.length) > limits.maxSize) {
            throw ToolError(
                "${blueprint.blocks} blocks, ${blueprint.width}×${blueprint.height}×${blueprint.length}: " +
                    "this player may build up to ${limits.maxBlocks} blocks, ${limits.maxSize} a side here; " +
                    "offer a smaller one",
            )
        }
        // Titles are cut to 60 characters, and the catalog id is used when no title is given.
        val title = named.string("title")?.take(60) ?: source.id
        return context.main {
            val facing = Previews.side(Drafts.cardinal(player))
            val feet = player.location.block
            val world = player.world
            // A build taller than the world's whole range could never fit; with minHeight -64 and
            // maxHeight 320, anything over 384 blocks tall is refused here.
            if (blueprint.height > world.maxHeight - world.minHeight) {
                throw ToolError("the build is ${blueprint.height} blocks tall, this world ${world.maxHeight - world.minHeight}: offer a lower one")
            }
            val ground = Triple(feet.x, feet.y, feet.z)
            // The build is anchored at the block the player stands in and faces the player's
            // cardinal side.
            var placement = Placement.before(blueprint, ground, facing)
            val (low, high) = placement.bounds(blueprint)
            // The whole build shifts up: a lowest y of -70 in a world starting at -64 moves it up
            // 6.
            if (low.second < world.minHeight) placement = placement.moved(0, world.minHeight - low.second, 0)
            // MaxHeight is exclusive, so the top may reach maxHeight - 1; a top at 325 under
            // maxHeight 320 moves the build down 6.
            if (high.second >= world.maxHeight) placement = placement.moved(0, world.maxHeight - 1 - high.second, 0)
            // The preview records the world it was shown in, and later move checks test fits
            // against that world.
            val preview = Previews.Preview(player.uniqueId, source, title, blueprint, player.world, placement)
            Previews.show(player, preview)
            // An author named by the catalog takes precedence over the one stored in the
            // blueprint.
            val author = named.string("author") ?: blueprint.author
            ToolOutput(
                JsonObject(describe(preview) + ("author" to JsonPrimitive(author))),
                context.lang.text("summary.build_shown", "title" to title),
            )
        }
    }

    /** Explains why a move would leave the world's height range, and how far the build may move. */
    private fun height(world: World, placement: Placement, preview: Previews.Preview): String {
        // For a build standing from y 60 to 80 in a world from -64 to 319, this reports room to
        // move up 239 and down 124.
        val (low, high) = placement.bounds(preview.blueprint)
        return "the build would reach past this world's height (y ${world.minHeight} to ${world.maxHeight - 1}); " +
            "it stands from y ${low.second} to ${high.second}, so it moves up " +
            (world.maxHeight - 1 - high.second) + " and down " + (low.second - world.minHeight) + " at most"
    }

    /** What the model sees of a preview. */
    private fun describe(preview: Previews.Preview): JsonObject {
        // From and to are the two corners given by bounds; mirrored and swaps are added only when
        // set.
        val (low, high) = preview.placement.bounds(preview.blueprint)
        return buildJsonObject {
            put("title", preview.title)
            put("size", "${preview.blueprint.width}×${preview.blueprint.height}×${preview.blueprint.length}")
            put("blocks", preview.blueprint.blocks)
            put("from", buildJsonObject { put("x", low.first); put("y", low.second); put("z", low.third) })
            put("to", buildJsonObject { put("x", high.first); put("y", high.second); put("z", high.third) })
            put("facing", preview.placement.facing.name.lowercase())
            if (preview.placement.mirrored) put("mirrored", true)
            if (preview.swaps.isNotEmpty()) {
                put("swaps", buildJsonArray { for ((from, to) in preview.swaps) add("$from → $to") })
            }
        }
    }

    /**
     * Opens the estimate sheet and returns the materials still needed; what the preview already
     * covers is subtracted.
     */
    private fun estimate(context: ToolContext, player: Player, preview: Previews.Preview): ToolOutput {
        val covered = Previews.covered(preview)
        val base = Materials.estimate(preview.blueprint, preview.states)
        // Items the preview already covers are subtracted, and counts of zero or less are dropped:
        // a need of 64 stone with 70 covered leaves no stone row.
        val sheet = base.copy(items = base.items.mapValues { (item, n) -> n - (covered[item] ?: 0) }.filterValues { it > 0 })
        val sources = Sources.around(player, context.features.automation.settings().radius, LOOK)
        val have = HashMap<String, Int>()
        val ender = HashMap<String, Int>()
        for (source in sources.list) for (stack in source.slots()) {
            if (stack == null) continue
            // Stacks without a key, or with a key the sheet does not list, are skipped; amounts
            // are summed per key, with sources whose place starts with "ender:" counted apart.
            val key = Crafting.key(stack) ?: continue
            if (key !in sheet.items) continue
            (if (source.place.startsWith("ender:")) ender else have).merge(key, stack.amount, Int::plus)
        }
        // Ender-chest amounts count separately: whether the builder may take from one is the
        // player's call.
        var inEnder = 0
        var missingInAll = 0
        val needs = buildJsonArray {
            // Rows come out largest need first.
            for ((item, need) in sheet.items.entries.sortedByDescending { it.value }) {
                // Names that aren't items, or aren't materials at all, get no row here; they are
                // listed as unobtainable instead.
                if (Material.matchMaterial(item)?.isItem != true) continue
                val got = have[item] ?: 0
                // Only ordinary storage reduces the shortfall: need 64, have 40, ender 30 gives
                // missing_in_all 24 and in_ender_chest 24, since the ender amount is capped at the
                // shortfall.
                if (got < need) missingInAll += need - got
                val there = minOf(ender[item] ?: 0, (need - got).coerceAtLeast(0))
                inEnder += there
                add(buildJsonObject {
                    put("item", item)
                    put("need", need)
                    // Have is capped at need, so a surplus never shows.
                    put("have", minOf(got, need))
                    if (there > 0) put("in_ender_chest", there)
                })
            }
        }
        // Sheet entries that are not items join the sheet's own unobtainable list with their
        // counts; they are also left out of needs and missing_in_all.
        val unobtainable = sheet.unobtainable + sheet.items.filterKeys { Material.matchMaterial(it)?.isItem != true }
        val result = buildJsonObject {
            put("needs", needs)
            put("missing_in_all", missingInAll)
            if (inEnder > 0) {
                put("ender_chest_note", "$inEnder of what's short lie in the ender chest: the builder takes them only if the player allows it, said in the builder's brief")
            }
            if (sheet.tools.isNotEmpty()) put("tool_uses", buildJsonObject { sheet.tools.forEach { (t, n) -> put(t, n) } })
            if (sheet.water) put("water_bucket", "one, kept: water sources and waterlogged blocks")
            if (unobtainable.isNotEmpty()) {
                put("unobtainable", buildJsonObject { unobtainable.forEach { (b, n) -> put(b, n) } })
                put("unobtainable_note", "no survival player gets these: ask the player what to build them with (swap), or skip them")
            }
            if (sheet.free.isNotEmpty()) put("free", buildJsonObject { sheet.free.forEach { (b, n) -> put(b, n) } })
            // In creative the sheet counts as usual; the builder simply takes nothing.
            if (player.gameMode == GameMode.CREATIVE) {
                // Creative mode leaves every count as it is and only adds this note.
                put("creative", "the player is in creative: the builder takes nothing, so nothing is short; build it when they say")
            }
        }
        val catalog = Catalogs.build(context)
        // The menu gets the same item rows, but its ender column holds the full ender amount
        // rather than the shortfall cap used in the JSON; names without a catalog label fall back
        // to the id with underscores turned to spaces.
        EstimateMenu(
            player, context.lang, preview.title,
            sheet.items.filterKeys { Material.matchMaterial(it)?.isItem == true }
                .map { (item, need) -> EstimateSheet.Row(item, need, minOf(have[item] ?: 0, need), ender[item] ?: 0) },
            sheet, unobtainable, player.gameMode == GameMode.CREATIVE,
            name = { catalog.label(it, context.nameLocale) ?: it.replace('_', ' ') },
        ).open()
        // The summary reports the shortfall left after ordinary storage, before anything in the
        // ender chest is counted.
        return ToolOutput(result, context.lang.text("summary.build_estimate", "missing" to missingInAll))
    }
}
