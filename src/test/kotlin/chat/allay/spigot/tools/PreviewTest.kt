/*
 * Builds a two-block gzipped schematic in memory and serves it from a local HTTP server. The first
 * test drives the build tool's preview, estimate and clear actions, in that order, with the file's
 * URL, SHA-256 and size, and checks what Previews holds for the player between the calls. The
 * second test breaks the deflate data and expects Schem.read to refuse it.
 */
package chat.allay.spigot.tools

import chat.allay.core.TestPlatform
import chat.allay.core.building.Blueprints
import chat.allay.core.building.Schem
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class PreviewTest {
    /** A gzipped Sponge schematic (version 2) of 1.13: two blocks side by side under the name they had then. */
    private fun schem(): ByteArray {
        val bytes = ByteArrayOutputStream()
        // Written as NBT: tag() puts the type byte and then the name, which writeUTF prefixes with
        // a two-byte length. 10 opens a compound, 3 is an int, 2 a short, 7 a byte array, and a
        // lone 0 closes a compound.
        DataOutputStream(GZIPOutputStream(bytes)).use { out ->
            fun tag(kind: Int, name: String) = out.writeByte(kind).also { out.writeUTF(name) }
            tag(10, "")
            tag(3, "Version"); out.writeInt(2)
            tag(3, "DataVersion"); out.writeInt(1519)
            tag(2, "Width"); out.writeShort(2)
            tag(2, "Height"); out.writeShort(1)
            tag(2, "Length"); out.writeShort(1)
            // The palette maps the one block name to index 0, and the trailing 0 ends the palette
            // compound.
            tag(10, "Palette"); tag(3, "minecraft:grass_path"); out.writeInt(0); out.writeByte(0)
            // Two one-byte entries, both palette index 0, one for each block of the 2×1×1 volume.
            tag(7, "BlockData"); out.writeInt(2); out.write(byteArrayOf(0, 0))
            out.writeByte(0)
        }
        return bytes.toByteArray()
    }

    @Test
    fun `a catalog build is previewed, estimated and cleared`() {
        val file = schem()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hut.schem") { it.sendResponseHeaders(200, file.size.toLong()); it.responseBody.use { o -> o.write(file) } }
        server.start()
        try {
            Previews.start(Stage.plugin, TestPlatform().locales(), Blueprints { 60_000L })
            val ann = Stage.player("PreviewAnn", 3000).apply { isOp = true }
            val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
            val schematic = """{"id":"hut","url":"http://127.0.0.1:${server.address.port}/hut.schem","sha256":"$sha","bytes":${file.size},"title":"Hut"}"""
            val context = ToolContext(ann, Stage.features)
            fun build(args: String) = BuildTools.all.first { it.name == "build" }
                .run(context, Json.parseToJsonElement(args).jsonObject).result.jsonObject
            val shown = build("""{"action":"preview","schematic":$schematic}""")
            assertEquals(listOf("Hut", "2×1×1", "2"), listOf(shown.at("title"), shown.at("size"), shown.at("blocks")))
            // The test expects the 1.13 name grass_path to come back as dirt_path, listed after
            // air.
            assertEquals(listOf("minecraft:air", "minecraft:dirt_path"), assertNotNull(Previews.of(ann)).states)
            assertEquals("2", build("""{"action":"estimate"}""").at("missing_in_all"))
            build("""{"action":"clear"}""")
            assertNull(Previews.of(ann))
        } finally {
            Previews.stop()
            server.stop(0)
        }
    }

    @Test
    fun `a schematic with a corrupt deflate stream is refused as malformed`() {
        // The first block of the deflate stream gets the reserved block type.
        val file = schem().also { it[10] = 0x07 }
        assertFailsWith<Schem.Malformed> { Schem.read(file) }
    }
}
