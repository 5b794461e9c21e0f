/*
 * Turns a gzip-compressed Sponge schematic into a Blueprint, working over one buffer. inflate
 * strips the gzip header by hand and inflates the raw deflate stream into a buffer sized from the
 * trailer. Reader walks that buffer as big-endian NBT, and Fields collects the tags it recognises
 * and steps over the rest with skip, so the read position stays in step. Block data is not copied:
 * Fields records only its offset and length, and build later decodes its varints straight from the
 * same buffer, remaps the palette and drops anything outside the box. Every format failure
 * surfaces as Malformed.
 */
package chat.allay.core.building

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.max

object Schem {
    /** Reads a gzipped Sponge `.schem`.
     *  @throws Malformed when the bytes don't read as a schematic. */
    fun read(file: ByteArray): Blueprint {
        // The inflated bytes land in a direct buffer.
        val data = inflate(file)
        val reader = Reader(data)
        // NBT opens with a tag byte; a schematic's root must be a compound.
        if (reader.byte() != COMPOUND) throw Malformed("the file isn't NBT")
        // The root's name is read only to move past it.
        reader.string()
        var root = Fields()
        while (true) {
            val kind = reader.byte()
            if (kind == END) break
            val name = reader.string()
            // Each top-level tag is routed through take, which either stores its value or skips
            // it, so the loop stays aligned on tag boundaries.
            root.take(reader, name, kind, 0)
        }
        // When a Schematic compound wraps the fields, its values are used and any top-level ones
        // are ignored; otherwise the top-level fields are used directly.
        root = root.nested["Schematic"] ?: root
        return build(root, reader)
    }

    class Malformed(message: String) : Exception(message)

    private const val MAX_SIDE = 2047
    private const val MAX_HEIGHT = 1023
    /**
     * Schematics whose DataVersion is below this are treated as legacy in build, and their sign
     * lines go through SignText.plain.
     */
    private const val COMPONENTS = 4325
    /**
     * Entities past this cap are still parsed, so the stream stays in step, but they are not kept.
     */
    private const val MAX_ENTITIES = 4096
    // The entities kept: frames, paintings and armor stands.
    private val KEPT = setOf("item_frame", "glow_item_frame", "painting", "armor_stand")

    // The most bytes a file may inflate to.
    private const val MAX_INFLATED = 256 shl 20

    private const val END = 0
    private const val BYTE = 1
    private const val SHORT = 2
    private const val INT = 3
    private const val LONG = 4
    private const val FLOAT = 5
    private const val DOUBLE = 6
    private const val BYTE_ARRAY = 7
    private const val STRING = 8
    private const val LIST = 9
    private const val COMPOUND = 10
    private const val INT_ARRAY = 11
    private const val LONG_ARRAY = 12

    private fun inflate(file: ByteArray): ByteBuffer {
        // Eighteen bytes is the 10-byte header plus the 8-byte trailer; the first two bytes must
        // be the gzip magic.
        if (file.size < 18 || file[0].toInt() != 0x1f || file[1].toInt() and 0xff != 0x8b) {
            throw Malformed("the file isn't gzip'd")
        }
        // A gzip header runs 10 bytes before the deflated stream.
        var at = 10
        val flags = file[3].toInt()
        // With the extra-field flag set, a two-byte little-endian length is followed by that many
        // bytes to skip.
        if (flags and 0x04 != 0) at += 2 + (file[at].toInt() and 0xff or (file[at + 1].toInt() and 0xff shl 8))
        // The file-name and comment flags each add a zero-terminated string; the loops stop at the
        // file's end if no terminator comes.
        if (flags and 0x08 != 0) while (at < file.size && file[at++].toInt() != 0) Unit
        if (flags and 0x10 != 0) while (at < file.size && file[at++].toInt() != 0) Unit
        // The header CRC flag adds two bytes.
        if (flags and 0x02 != 0) at += 2
        // Whatever the flags skipped, the 8-byte trailer must still fit after the start of the
        // stream.
        if (at > file.size - 8) throw Malformed("the file isn't gzip'd")
        // The trailer's last four bytes give the inflated size, little-endian; values of 2^31 or
        // more read as negative and are refused.
        val size = ByteBuffer.wrap(file, file.size - 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        if (size < 0 || size > MAX_INFLATED) throw Malformed("the file inflates past 256 MB")
        val out = ByteBuffer.allocateDirect(size)
        // Raw mode, because the gzip wrapper has already been parsed above.
        val inflater = Inflater(true)
        try {
            // The input excludes the trailer's CRC and size.
            inflater.setInput(file, at, file.size - at - 8)
            while (out.hasRemaining() && !inflater.finished()) {
                // A call that makes no progress while wanting input or a dictionary can't advance,
                // so the loop stops instead of spinning.
                if (inflater.inflate(out) == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
            }
            // The output must match the trailer exactly. If the trailer says 100 but the stream
            // yields 80, bytes remain; if the stream holds more than 100, the buffer fills before
            // the inflater finishes. Both fail.
            if (out.hasRemaining() || !inflater.finished()) throw Malformed("the file ends before its blocks")
        } catch (error: DataFormatException) {
            throw Malformed("the file's data is corrupt")
        } finally {
            inflater.end()
        }
        // Resets the position to 0 so Reader starts at the first inflated byte.
        out.flip()
        return out
    }

    /** Bounds-checked NBT reader over the inflated bytes. */
    private class Reader(val buffer: ByteBuffer) {
        /**
         * Every read goes through need first, so a truncated file throws Malformed instead of a
         * buffer underflow.
         */
        fun byte() = need(1).get().toInt()

        fun short() = need(2).short.toInt()

        fun int() = need(4).int

        fun float() = need(4).float

        fun double() = need(8).double

        fun string(): String {
            // The length is an unsigned 16-bit count, so a string holds at most 65535 bytes.
            val size = need(2).short.toInt() and 0xffff
            val bytes = ByteArray(size)
            need(size).get(bytes)
            return bytes.toString(Charsets.UTF_8)
        }

        /**
         * Returns the shared buffer so the caller's relative get advances the position past the
         * checked bytes.
         */
        fun need(n: Int): ByteBuffer {
            if (n < 0 || buffer.remaining() < n) throw Malformed("the NBT ends midway")
            return buffer
        }

        /** Walk a parent's named children. */
        inline fun compound(each: (name: String, kind: Int) -> Unit) {
            while (true) {
                val kind = byte()
                if (kind == END) return
                each(string(), kind)
            }
        }

        /** Step over a value of the given kind. */
        fun skip(kind: Int, depth: Int) {
            // The depth cap bounds recursion on nested lists and compounds.
            if (depth > 64) throw Malformed("the NBT nests too deep")
            when (kind) {
                BYTE -> need(1).position(buffer.position() + 1)
                SHORT -> need(2).position(buffer.position() + 2)
                INT, FLOAT -> need(4).position(buffer.position() + 4)
                LONG, DOUBLE -> need(8).position(buffer.position() + 8)
                BYTE_ARRAY -> {
                    val n = int()
                    need(n).position(buffer.position() + n)
                }
                STRING -> {
                    val n = short() and 0xffff
                    need(n).position(buffer.position() + n)
                }
                LIST -> {
                    // A list gives its element tag, then a count; a negative count skips nothing.
                    val inner = byte()
                    val count = int()
                    repeat(count) { skip(inner, depth + 1) }
                }
                COMPOUND -> compound { _, k -> skip(k, depth + 1) }
                INT_ARRAY -> {
                    val n = int()
                    need(n * 4).position(buffer.position() + n * 4)
                }
                LONG_ARRAY -> {
                    val n = int()
                    need(n * 8).position(buffer.position() + n * 8)
                }
                else -> throw Malformed("an unknown NBT tag $kind")
            }
        }
    }

    /**
     * Holds the recognised tags of one compound; when a tag repeats, the later value overwrites
     * the earlier.
     */
    private class Fields {
        var version = 0
        var dataVersion = 0
        var width = 0
        var height = 0
        var length = 0
        var palette: Map<String, Int>? = null
        /**
         * Stays -1 until a Data or BlockData array is seen; build rejects the file in that case.
         */
        var dataAt = -1
        var dataSize = 0
        val blockEntities = mutableListOf<Blueprint.BlockEntity>()
        val entities = mutableListOf<Blueprint.Entity>()
        var name = ""
        var author = ""
        val nested = mutableMapOf<String, Fields>()

        fun take(reader: Reader, name: String, kind: Int, depth: Int) {
            if (depth > 64) throw Malformed("the NBT nests too deep")
            if (name == "Schematic" && kind == COMPOUND) {
                // The wrapped fields get their own Fields, which read later swaps in for the root.
                nested[name] = Fields().apply { reader.compound { n, k -> take(reader, n, k, depth + 1) } }
                return
            }
            if (name == "Blocks" && kind == COMPOUND) {
                // Blocks is flattened: its Palette, Data and BlockEntities land in this same
                // Fields.
                reader.compound { n, k -> take(reader, n, k, depth + 1) }
                return
            }
            if (name == "Metadata" && kind == COMPOUND) {
                reader.compound { n, k ->
                    when {
                        n == "Name" && k == STRING -> this.name = reader.string().take(100)
                        n == "Author" && k == STRING -> author = reader.string().take(100)
                        else -> reader.skip(k, depth + 2)
                    }
                }
                return
            }
            when {
                name == "Version" && kind == INT -> version = reader.int()
                name == "DataVersion" && kind == INT -> dataVersion = reader.int()
                // The sizes are read as unsigned shorts, so 65535 stays positive and is then
                // refused by the side limits in build.
                name == "Width" && kind == SHORT -> width = reader.short() and 0xffff
                name == "Height" && kind == SHORT -> height = reader.short() and 0xffff
                name == "Length" && kind == SHORT -> length = reader.short() and 0xffff
                name == "Palette" && kind == COMPOUND -> {
                    palette = buildMap {
                        reader.compound { n, k ->
                            if (k == INT) put(n, reader.int()) else reader.skip(k, depth + 1)
                        }
                    }
                }
                (name == "Data" || name == "BlockData") && kind == BYTE_ARRAY -> {
                    // The array is not copied: the offset and length are kept and the position
                    // jumps past it; need rejects a negative or overlong length.
                    dataSize = reader.int()
                    dataAt = reader.need(dataSize).position()
                    reader.buffer.position(dataAt + dataSize)
                }
                name == "BlockEntities" && kind == LIST -> blockEntities(reader, depth)
                name == "Entities" && kind == LIST -> entities(reader, depth)
                else -> reader.skip(kind, depth + 1)
            }
        }

        private fun blockEntities(reader: Reader, depth: Int) {
            // Elements that aren't compounds can't carry a block entity, so they are skipped one
            // by one.
            val inner = reader.byte()
            val count = reader.int()
            if (inner != COMPOUND) {
                repeat(count) { reader.skip(inner, depth + 1) }
                return
            }
            repeat(count) {
                var pos: IntArray? = null
                var id = ""
                // Single-slot arrays let field and skin fill values by reference.
                val text = arrayOfNulls<String>(4)
                // The skull's textures value, if any.
                val texture = arrayOfNulls<String>(1)
                while (true) {
                    val kind = reader.byte()
                    if (kind == END) break
                    val n = reader.string()
                    when {
                        // The length is read inside the condition, so when it isn't 3 the next
                        // branch runs with that int already consumed and throws.
                        n == "Pos" && kind == INT_ARRAY && reader.int() == 3 ->
                            pos = intArrayOf(reader.int(), reader.int(), reader.int())
                        n == "Pos" && kind == INT_ARRAY ->
                            throw Malformed("a block entity's Pos isn't three numbers")
                        n == "Id" && kind == STRING -> id = reader.string()
                        // Fields under Data and fields at the element's own level go through the
                        // same field handler.
                        n == "Data" && kind == COMPOUND -> reader.compound { dn, dk ->
                            field(reader, dn, dk, text, texture, depth + 3)
                        }
                        else -> field(reader, n, kind, text, texture, depth + 2)
                    }
                }
                val lines = text.map { it.orEmpty() }
                // A block entity with no Pos is dropped; lines that are all blank become an empty
                // list.
                pos?.let { blockEntities.add(
                    Blueprint.BlockEntity(it[0], it[1], it[2], id,
                        lines.takeIf { it.any(String::isNotBlank) } ?: emptyList(),
                        texture[0])) }
            }
        }

        /** One field of a block entity's NBT. */
        private fun field(reader: Reader, name: String, kind: Int,
                text: Array<String?>, texture: Array<String?>, depth: Int) {
            when {
                // A skull's skin sits under profile or SkullOwner.
                (name == "profile" || name == "SkullOwner") && kind == COMPOUND ->
                    texture[0] = skin(reader, kind, depth)
                // A name such as Text3 fills slot 2; names like Text0 or Text5 fall through to
                // signText.
                name.length == 5 && name.startsWith("Text") && name[4] in '1'..'4' &&
                        kind == STRING ->
                    text[name[4] - '1'] = reader.string().take(2000)
                else -> signText(reader, name, kind, text, depth)
            }
        }

        /** The first `value` or `Value` string under a profile, at most
         *  8000 chars long. */
        private fun skin(reader: Reader, kind: Int, depth: Int): String? {
            // Searches depth-first. For profile { properties: [ { name, value } ] } it descends
            // profile, then the list, then the element, and returns value. A value over 8000
            // characters is passed over, and every field is still consumed.
            if (depth > 64) throw Malformed("the NBT nests too deep")
            var found: String? = null
            when (kind) {
                COMPOUND -> while (true) {
                    val k = reader.byte()
                    if (k == END) break
                    val n = reader.string()
                    if ((n == "value" || n == "Value") && k == STRING) {
                        val value = reader.string()
                        if (found == null && value.length <= 8000) found = value
                    } else {
                        val s = skin(reader, k, depth + 1)
                        // The first match wins even when it comes from deeper nesting than a later
                        // one.
                        if (found == null) found = s
                    }
                }
                LIST -> {
                    val inner = reader.byte()
                    repeat(reader.int()) {
                        val s = skin(reader, inner, depth + 1)
                        if (found == null) found = s
                    }
                }
                else -> reader.skip(kind, depth)
            }
            return found
        }

        private fun entities(reader: Reader, depth: Int) {
            val inner = reader.byte()
            val count = reader.int()
            if (inner != COMPOUND) {
                repeat(count) { reader.skip(inner, depth + 1) }
                return
            }
            repeat(count) {
                var pos: DoubleArray? = null
                var id = ""
                // Facing stays 2 and yaw 0 when the entity carries neither.
                var facing = 2
                var yaw = 0f
                var variant: String? = null
                while (true) {
                    val kind = reader.byte()
                    if (kind == END) break
                    val n = reader.string()
                    when {
                        // Pos must be a list of exactly three doubles, or the file is refused.
                        n == "Pos" && kind == LIST -> {
                            val elem = reader.byte()
                            val size = reader.int()
                            if (elem != DOUBLE || size != 3)
                                throw Malformed("an entity's Pos isn't three numbers")
                            pos = doubleArrayOf(reader.double(), reader.double(), reader.double())
                        }
                        // The namespace is stripped so the id can be matched against KEPT.
                        n == "Id" && kind == STRING -> id = reader.string().removePrefix("minecraft:")
                        n == "Data" && kind == COMPOUND -> reader.compound { dn, dk ->
                            when {
                                (dn == "Facing" || dn == "facing") && dk == BYTE ->
                                    facing = reader.byte()
                                dn == "Rotation" && dk == LIST -> {
                                    val elem = reader.byte()
                                    repeat(reader.int()) { j ->
                                        if (elem == FLOAT) {
                                            val v = reader.float()
                                            // Only the first float of Rotation is kept as yaw; the
                                            // other elements are read and discarded.
                                            if (j == 0) yaw = v
                                        } else reader.skip(elem, depth + 4)
                                    }
                                }
                                (dn == "variant" || dn == "Motive") && dk == STRING ->
                                    variant = reader.string().removePrefix("minecraft:").take(64)
                                else -> reader.skip(dk, depth + 3)
                            }
                        }
                        else -> when {
                            (n == "Facing" || n == "facing") && kind == BYTE ->
                                facing = reader.byte()
                            n == "Rotation" && kind == LIST -> {
                                val elem = reader.byte()
                                repeat(reader.int()) { j ->
                                    if (elem == FLOAT) {
                                        val v = reader.float()
                                        if (j == 0) yaw = v
                                    } else reader.skip(elem, depth + 3)
                                }
                            }
                            (n == "variant" || n == "Motive") && kind == STRING ->
                                variant = reader.string().removePrefix("minecraft:").take(64)
                            else -> reader.skip(kind, depth + 2)
                        }
                    }
                }
                // Id is checked only after the whole compound is read, so the order of fields
                // within it doesn't matter.
                val at = pos
                if (at != null && id in KEPT && entities.size < MAX_ENTITIES)
                    entities.add(Blueprint.Entity(at[0], at[1], at[2], id, facing, yaw, variant))
            }
        }

        private fun signText(reader: Reader, name: String, kind: Int,
                text: Array<String?>, depth: Int) {
            // A sign's front_text.messages: one component per line.
            if (name == "front_text" && kind == COMPOUND) {
                // Only front_text is read; back_text and every other field fall through to skip.
                reader.compound { n, k ->
                    if (n == "messages" && k == LIST) {
                        val inner = reader.byte()
                        val count = reader.int()
                        repeat(count) { i ->
                            val line = component(reader, inner, depth + 2)
                            // Every message is converted, so the stream stays aligned, but only
                            // the first four fill lines.
                            if (i < 4) text[i] = line.take(2000)
                        }
                    } else reader.skip(k, depth + 1)
                }
                return
            }
            reader.skip(kind, depth)
        }

        /** A sign line's text, whatever carries it; "extra" is appended
         *  after "text". */
        private fun component(reader: Reader, kind: Int, depth: Int): String {
            // Strings are returned as stored, lists are concatenated, and compounds yield their
            // text followed by their extra. For { extra: ["b"], text: "a" } the result is "ab". A
            // later extra replaces an earlier one.
            if (depth > 64) throw Malformed("the NBT nests too deep")
            return when (kind) {
                STRING -> reader.string()
                LIST -> {
                    val inner = reader.byte()
                    val out = StringBuilder()
                    repeat(reader.int()) { out.append(component(reader, inner, depth + 1)) }
                    out.toString()
                }
                COMPOUND -> {
                    val out = StringBuilder()
                    var extra = ""
                    while (true) {
                        val k = reader.byte()
                        if (k == END) break
                        val n = reader.string()
                        when {
                            n == "text" && k == STRING -> out.append(reader.string())
                            n == "extra" && k == LIST -> extra = component(reader, LIST, depth + 1)
                            else -> reader.skip(k, depth + 1)
                        }
                    }
                    out.append(extra)
                    out.toString()
                }
                else -> {
                    reader.skip(kind, depth)
                    ""
                }
            }
        }
    }

    private fun build(fields: Fields, reader: Reader): Blueprint {
        val width = fields.width
        val height = fields.height
        val length = fields.length
        if (width <= 0 || height <= 0 || length <= 0) throw Malformed("the schematic has no size")
        if (max(width, length) > MAX_SIDE || height > MAX_HEIGHT) {
            throw Malformed("a side past $MAX_SIDE blocks, or taller than $MAX_HEIGHT")
        }
        // Every cell takes at least one byte of block data.
        if (width.toLong() * height * length > fields.dataSize) throw Malformed("the block data ends before the box")
        // Only Sponge versions 2 and 3 are accepted.
        if (fields.version < 2 || fields.version >= 4) {
            throw Malformed("Sponge schematic version ${fields.version} isn't read")
        }
        val raw = fields.palette ?: throw Malformed("the schematic has no palette")
        if (fields.dataAt < 0) throw Malformed("the schematic has no blocks")
        // Indices are limited to 0..32767, so byIndex below has at most 32768 slots.
        if (raw.values.any { it < 0 || it > 32767 }) throw Malformed("a palette index past 32767")
        // Index to block state, then to a palette without air and
        // technical blocks.
        val maxIndex = raw.values.maxOrNull() ?: 0
        val byIndex = arrayOfNulls<String>(maxIndex + 1)
        for ((state, index) in raw) {
            // When two states share an index, the one iterated last takes the slot.
            if (index in byIndex.indices) byIndex[index] = state
        }
        val palette = mutableListOf("minecraft:air")
        // Unused slots and states that Blueprint.block maps into EMPTY or TECHNICAL become 0;
        // every other state is appended. For { stone: 0, dirt: 2 }, assuming neither is empty or
        // technical, remap is [1, 0, 2] and palette is [air, stone, dirt].
        val remap = IntArray(byIndex.size) { index ->
            val state = byIndex[index]
            if (state == null || Blueprint.block(state) in Blueprint.EMPTY
                    || Blueprint.block(state) in Blueprint.TECHNICAL) 0
            else palette.add(state).let { palette.size - 1 }
        }
        if (palette.size > 32767) throw Malformed("more than 32767 block states")
        val builder = Blueprint.Builder(width, height, length)
        // LEB128 varints, x then z then y.
        val data = reader.buffer
        // Reads use absolute indexes, so the buffer's position is left as it is.
        val end = fields.dataAt + fields.dataSize
        var at = fields.dataAt
        val total = width.toLong() * height * length
        val layer = width * length
        for (cell in 0 until total) {
            var value = 0
            var shift = 0
            // Each byte gives 7 low-first bits, and a set high bit means another byte follows. The
            // bytes 0x81 0x01 decode to 1 + (1 shl 7) = 129.
            while (true) {
                if (at >= end) throw Malformed("the block data ends before the box")
                val b = data.get(at++).toInt()
                value = value or (b and 0x7f shl shift)
                if (b and 0x80 == 0) break
                shift += 7
                // At most five bytes per value; a result that overflows to a negative number is
                // caught by the palette check below.
                if (shift > 28) throw Malformed("a block index past 32 bits")
            }
            if (value !in remap.indices) throw Malformed("a block index past the palette")
            val index = remap[value]
            // Cells that map to 0 are not set.
            if (index != 0) {
                // The earlier check bounds total by dataSize, an Int, so this cell number can't
                // wrap.
                val c = cell.toInt()
                // Cells run x fastest, then z, then y. With width 4 and length 3, layer is 12, so
                // cell 17 gives y 1, rest 5, x 1 and z 1.
                val y = c / layer
                val rest = c - y * layer
                builder.set(rest % width, y, rest / width, index)
            }
        }
        // Older data versions get their sign lines made plain.
        val legacy = fields.dataVersion < COMPONENTS
        // Drop block entities outside the box.
        val inside = fields.blockEntities.filter {
            // Block entity positions are taken relative to the box; ones outside it are dropped.
            it.x in 0 until width && it.y in 0 until height && it.z in 0 until length
        }.map {
            if (legacy && it.text.isNotEmpty()) it.copy(text = it.text.map { line ->
                SignText.plain(line)
            }) else it
        }
        // Drop entities outside the box.
        val bounded = fields.entities.filter {
            // Entity positions are doubles, so the bound is a strict less-than against each side.
            it.x >= 0 && it.y >= 0 && it.z >= 0 &&
                    it.x < width && it.y < height && it.z < length
        }
        return builder.build(palette, fields.dataVersion, inside, fields.name, fields.author, bounded)
    }
}
