/*
 * Builds four tools that each read live Bukkit state and return a ToolOutput pairing a JSON object
 * with a localized summary line. get_world uses the caller's world, or the first loaded world when
 * there is no player. The two locate tools require a player and give horizontal distance and
 * direction from where that player stands. get_server combines the plugin list with the datapack
 * list from datapacks, and both lists drop names found in the configured hidden set. The four are
 * exposed through all in a fixed order.
 */
package chat.allay.spigot.tools

import chat.allay.core.Legacy
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Facts
import chat.allay.core.tools.Structures
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import chat.allay.spigot.Vanish
import chat.allay.spigot.paper.PaperCatalog
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.World
import org.bukkit.packs.DataPack
import org.bukkit.plugin.java.JavaPlugin

/** The four read-only tools that describe the world and the server, and find structures and biomes nearby. */
internal object WorldTools {

    /** The game rules get_world reports, under every name the server may use for them. */
    private val RULES = setOf(
        "keep_inventory", "keepInventory",
        "mob_griefing", "mobGriefing",
        "players_sleeping_percentage", "playersSleepingPercentage",
        "do_insomnia", "doInsomnia",
        "spawn_phantoms",
        "natural_regeneration", "naturalRegeneration",
        "do_immediate_respawn", "doImmediateRespawn",
        "advance_time", "do_daylight_cycle", "doDaylightCycle",
        "advance_weather", "do_weather_cycle", "doWeatherCycle",
        "fall_damage", "fallDamage",
    )

    private val world = object : ClientTool<ToolContext> {
        override val name: String = "get_world"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            // With no player, for example from the console, this falls back to the first loaded
            // world.
            val world = worldOf(context)
            // Days are counted from 1: fullTime 50000 gives 50000 / 24000 = 2, plus 1, so day 3.
            val day = world.fullTime / 24000 + 1
            val phase = Facts.dayPhase(world.time)
            return ToolOutput(
                buildJsonObject {
                    put("dimension", Dimensions.id(world))
                    put("time", world.time)
                    put("phase", phase)
                    put("day", day)
                    put("moon", Facts.moonPhase(world.fullTime))
                    // Thunder is checked before storm, so a thundering world reports thunder
                    // rather than rain.
                    put("weather", if (world.isThundering) "thunder" else if (world.hasStorm()) "rain" else "clear")
                    put("difficulty", world.difficulty.name.lowercase())

                    put("rules", buildJsonObject {
                        for (raw in world.gameRules) {
                            // Only names in RULES pass, and the JSON key stays the exact name the
                            // server reported.
                            if (raw !in RULES) continue
                            // The name is lowercased before it is parsed, so a camelCase name
                            // resolves only if the registry holds the lowercased key. Names that
                            // fail to parse or are unknown are skipped.
                            val rule = NamespacedKey.fromString(raw.lowercase())?.let { Registry.GAME_RULE.get(it) } ?: continue
                            // Values that are neither Boolean nor Number are dropped.
                            when (val value = world.getGameRuleValue(rule)) {
                                is Boolean -> put(raw, value)
                                is Number -> put(raw, value)
                                else -> {}
                            }
                        }
                    })

                    put("border", Facts.round1(world.worldBorder.size))

                    // Chunk details appear only when there is a player standing in the reported
                    // world.
                    val player = context.player?.takeIf { it.world == world }
                    player?.location?.let { at ->
                        val chunk = at.chunk
                        put("chunk", buildJsonObject {
                            put("x", chunk.x)
                            put("z", chunk.z)
                            // shr 5 floor-divides the chunk coordinate by 32, negatives included:
                            // chunk x 33 and z -1 give r.1.-1.mca.
                            put("region", "r.${chunk.x shr 5}.${chunk.z shr 5}.mca")
                            // and 15 gives the block offset 0 to 15 within the chunk, also for
                            // negatives: blockX -1 gives 15.
                            put("in_chunk", "${at.blockX and 15} ${at.blockZ and 15}")
                            // shr 4 floor-divides Y by 16: blockY -60 gives section -4.
                            put("section", at.blockY shr 4)
                            // slime_chunk is reported only for NORMAL environments.
                            if (world.environment == World.Environment.NORMAL) put("slime_chunk", chunk.isSlimeChunk)
                            // inhabitedTime counts ticks, and 1200 ticks make one minute at 20
                            // ticks per second: 3600 ticks gives 3.
                            put("inhabited_minutes", chunk.inhabitedTime / 1200)
                        })
                    }

                    // The seed is shown only to operators. It is sent as a string so the full
                    // 64-bit value survives JSON readers that store numbers as doubles.
                    if (context.player?.isOp == true) put("seed", world.seed.toString())

                    // The overworld block is added only when skyWorld returns a world other than
                    // the one already reported. It is left out when that result is null or the
                    // same world.
                    context.player?.let(OperatorTools::skyWorld)?.takeIf { it != world }?.let { sky ->
                        put("overworld", buildJsonObject {
                            put("time", sky.time)
                            put("phase", Facts.dayPhase(sky.time))
                            put("weather", if (sky.isThundering) "thunder" else if (sky.hasStorm()) "rain" else "clear")
                        })
                    }
                },
                context.lang.text("summary.world", "day" to day, "phase" to context.lang.text("phases.$phase")),
            )
        }
    }

    private val server = object : ClientTool<ToolContext> {
        override val name: String = "get_server"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val server = Bukkit.getServer()
            // The version is trimmed by version below before it goes into both the JSON and the
            // summary.
            val version = version(server.bukkitVersion)
            // The count covers only the online players that Vanish.visibleTo keeps for this
            // sender.
            val online = Vanish.visibleTo(context.sender, server.onlinePlayers).size.toLong()
            return ToolOutput(
                buildJsonObject {
                    put("software", server.name)
                    put("version", version)
                    put("online", online)
                    put("max_players", server.maxPlayers)
                    // getProvidingPlugin finds the plugin whose class loader loaded this class, so
                    // this is the host plugin's own version.
                    put("plugin_version", JavaPlugin.getProvidingPlugin(WorldTools::class.java).description.version)

                    // Plugin and datapack names are lowercased before this lookup, so only
                    // lowercase entries in the hidden set can match.
                    val hidden = context.features.config().tools.hiddenPlugins

                    put("plugins", buildJsonArray {
                        // Disabled plugins are left out, and the rest are sorted by name
                        // regardless of case.
                        server.pluginManager.plugins
                            .filter { it.isEnabled && it.name.lowercase() !in hidden }
                            .sortedBy { it.name.lowercase() }
                            .forEach { plugin ->
                                add(buildJsonObject {
                                    put("name", plugin.name)
                                    put("version", plugin.description.version)
                                    // The description key is omitted when the plugin declares
                                    // none.
                                    plugin.description.description?.let(Facts::shortDescription)?.let { put("description", it) }
                                })
                            }
                    })

                    val (datapacks, experiments) = datapacks(hidden)
                    put("datapacks", buildJsonArray {
                        datapacks.forEach { (name, description) ->
                            add(buildJsonObject {
                                put("name", name)
                                description?.let(Facts::shortDescription)?.let { put("description", it) }
                            })
                        }
                    })
                    // The experiments key appears only when at least one feature pack is enabled.
                    if (experiments.isNotEmpty()) put("experiments", buildJsonArray { experiments.forEach { add(it) } })
                },
                context.lang.text("summary.server_info", "software" to server.name, "version" to version, "online" to online),
            )
        }
    }

    private val locate = object : ClientTool<ToolContext> {
        override val name: String = "locate_structure"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val player = context.requirePlayer()
            // Normalizes the input: "Minecraft:Village" becomes "village". A missing, non-string
            // or blank value raises a ToolError.
            val wanted = (args["structure"] as? JsonPrimitive)?.contentOrNull?.lowercase()?.removePrefix("minecraft:")?.trim()
                ?.ifEmpty { null } ?: throw ToolError("say which structure, for example village or stronghold")

            // Structures are keyed by the key's path without its namespace. associateBy keeps the
            // last entry, so two namespaces sharing a path collapse into one.
            val registry = Registry.STRUCTURE.associateBy { it.key.key }
            // Structures.match picks candidate names, and names with no registry entry are dropped
            // by mapNotNull.
            val matches = Structures.match(wanted, registry.keys).mapNotNull(registry::get)
            if (matches.isEmpty()) throw ToolError(Structures.missing(wanted, registry.keys))
            val from = player.location
            // Each candidate is searched separately, and the closest hit by squared distance wins.
            // An empty result becomes null.
            val nearest = matches.mapNotNull {
                player.world.locateNearestStructure(from, it, context.structureRadius, false)
            }.minByOrNull { it.location.distanceSquared(from) }

            return if (nearest == null) {
                ToolOutput(
                    buildJsonObject {
                        put("found", false)
                        put("searched", buildJsonArray { matches.forEach { add(it.key.key) } })
                        // The search radius is counted in chunks, so 16 turns it into blocks: 100
                        // becomes 1600.
                        put("radius_blocks", context.structureRadius * 16)
                        put("dimension", Dimensions.id(player.world))
                    },
                    context.lang.text("summary.not_found"),
                    true,
                )
            } else {
                val at = nearest.location
                val dx = at.x - from.x
                val dz = at.z - from.z
                // Distance is horizontal only: dx 30 and dz 40 give 50.
                val blocks = Math.round(kotlin.math.hypot(dx, dz))
                val direction = Facts.direction(dx, dz)
                ToolOutput(
                    buildJsonObject {
                        put("found", true)
                        put("structure", nearest.structure.key.key)
                        put("x", at.blockX)
                        put("z", at.blockZ)
                        put("distance", blocks)
                        put("direction", direction)
                    },
                    context.lang.text("summary.distance", "blocks" to blocks, "direction" to context.lang.text("directions.$direction")),
                )
            }
        }
    }

    private val biome = object : ClientTool<ToolContext> {
        override val name: String = "locate_biome"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val player = context.requirePlayer()
            // Unlike structures, spaces become underscores after trimming: " Cherry Grove "
            // becomes "cherry_grove".
            val wanted = (args["biome"] as? JsonPrimitive)?.contentOrNull?.lowercase()?.removePrefix("minecraft:")
                ?.trim()?.replace(' ', '_')?.ifEmpty { null }
                ?: throw ToolError("say which biome, for example cherry_grove or mushroom_fields")

            val biomes = Registry.BIOME
            // An exact key wins; otherwise every biome whose key contains the name, at most six.
            val matches = biomes.filter { it.key.key == wanted }
                .ifEmpty { biomes.filter { it.key.key.contains(wanted) } }
                .take(6)
                .toTypedArray()
            // The ToolError is raised when neither the exact match nor the substring match found
            // anything.
            if (matches.isEmpty()) throw ToolError("no biome called $wanted")

            // This radius goes to the search unchanged and is reported as radius_blocks, so it is
            // treated as blocks.
            val configured = context.features.biomeRadius()
            val from = player.location
            // Bukkit samples every 32 blocks horizontally and every 64 vertically across all
            // matched biomes at once. The result carries a Y, which is reported below.
            val nearest = player.world.locateNearestBiome(from, configured, 32, 64, *matches)

            return if (nearest == null) {
                ToolOutput(
                    buildJsonObject {
                        put("found", false)
                        put("radius_blocks", configured)
                    },
                    context.lang.text("summary.not_found"),
                    true,
                )
            } else {
                val at = nearest.location
                val dx = at.x - from.x
                val dz = at.z - from.z
                val blocks = Math.round(kotlin.math.hypot(dx, dz))
                val direction = Facts.direction(dx, dz)
                ToolOutput(
                    buildJsonObject {
                        put("found", true)
                        put("biome", nearest.biome.key.key)
                        put("x", at.blockX)
                        put("y", at.blockY)
                        put("z", at.blockZ)
                        put("distance", blocks)
                        put("direction", direction)
                    },
                    context.lang.text("summary.distance", "blocks" to blocks, "direction" to context.lang.text("directions.$direction")),
                )
            }
        }
    }

    /** The player's world, or the first loaded world when there is no player. */
    private fun worldOf(context: ToolContext): World =
        context.player?.world ?: Bukkit.getWorlds().first()

    /**
     * Enabled datapacks with their descriptions, and the experimental features among them.
     * Paper asks PaperCatalog, other servers the datapack manager; any failure reports none.
     * Packs whose name is in [hidden] are left out.
     */
    fun datapacks(hidden: Set<String>): Pair<List<Pair<String, String?>>, List<String>> {
        // On Paper the list comes from PaperCatalog. On either path any exception yields two empty
        // lists.
        val (packs, experiments) = if (Catalogs.paper) runCatching { PaperCatalog.datapacks() }.getOrElse { emptyList<Pair<String, String?>>() to emptyList() }
        else runCatching {
            // Packs are read for the first loaded world only.
            val enabled = Bukkit.getDataPackManager().getEnabledDataPacks(Bukkit.getWorlds().first())
            // WORLD and SERVER packs become entries with "file/" stripped and a description
            // cleaned by Legacy.strip, where blank becomes null. FEATURE packs become the
            // experiments list.
            enabled.filter { it.source in listOf(DataPack.Source.WORLD, DataPack.Source.SERVER) }
                .map { it.key.key.removePrefix("file/") to Legacy.strip(it.description).ifBlank { null } } to
                    enabled.filter { it.source == DataPack.Source.FEATURE }.map { it.key.key }
        }.getOrElse { emptyList<Pair<String, String?>>() to emptyList() }
        // Only the packs are filtered against hidden; experiments are returned unfiltered.
        return packs.filter { it.first.lowercase() !in hidden } to experiments
    }

    /** The release number from the Bukkit version, cut before any build suffix. */
    fun version(bukkitVersion: String): String {
        // Takes the leading dotted number: "1.20.1-R0.1-SNAPSHOT" gives "1.20.1". A string without
        // a leading digit is returned whole.
        val found = Regex("^\\d+(\\.\\d+)*").find(bukkitVersion)?.value ?: return bukkitVersion
        // When ".build" is present, everything before it is kept instead: "1.21.1-R0.1.build.3"
        // gives "1.21.1-R0.1".
        return if (".build" in bukkitVersion) bukkitVersion.substringBefore(".build") else found
    }

    /**
     * This is the public list of the four tools, in the order world, server, locate, biome.
     */
    val all: List<ClientTool<ToolContext>> = listOf(world, server, locate, biome)
}
