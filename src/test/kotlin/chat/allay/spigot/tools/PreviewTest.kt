package chat.allay.spigot.tools

import chat.allay.core.TestPlatform
import chat.allay.core.building.Blueprints
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class PreviewTest {
    @Test
    fun `a catalog build is previewed, estimated and cleared`() {
        // The schematic shipped with the stand-ins: a 3×2×3 hut of 9 cobblestone and 4 oak planks.
        val file = File("stubs/schematics/hut.schem").readBytes()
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
            assertEquals(listOf("Hut", "3×2×3", "13"), listOf(shown.at("title"), shown.at("size"), shown.at("blocks")))
            assertNotNull(Previews.of(ann))
            assertEquals("13", build("""{"action":"estimate"}""").at("missing_in_all"))
            build("""{"action":"clear"}""")
            assertNull(Previews.of(ann))
        } finally {
            Previews.stop()
            server.stop(0)
        }
    }
}
