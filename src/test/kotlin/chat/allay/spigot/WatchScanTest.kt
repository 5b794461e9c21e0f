/*
 * Holds two checks on background work. The first runs the billing watch twice against a local HTTP
 * server that always reports a payment, and expects one admin message only. The second builds the
 * README's example jar, loads it under a separate class loader behind a proxy Plugin, and feeds
 * enable and disable events to the expansion scan. An expansion host bound for the test records
 * ids on register and removes them on unregister, and the binding is cleared afterwards.
 */
package chat.allay.spigot

import chat.allay.core.Announcements
import chat.allay.core.Billing
import chat.allay.core.Config
import chat.allay.core.Credentials
import chat.allay.core.HttpClient
import chat.allay.core.License
import chat.allay.core.TestPlatform
import chat.allay.core.TestPlayer
import chat.allay.core.Watch
import chat.allay.core.YamlConfig
import chat.allay.expansion.AllayExpansion
import chat.allay.expansion.AllayExpansions
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.nio.file.Files
import java.time.ZoneId
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.bukkit.event.server.PluginDisableEvent
import org.bukkit.event.server.PluginEnableEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin

class WatchScanTest {
    /** The billing service answers with a payment landed; the second poll has nothing new. */
    @Test
    fun `a new payment is told to admins once`() {
        val paid = """{"billing": true, "active": true, "last_payment_at": "2026-01-01T00:00:00Z"}"""
        // Port 0 picks a free port, and a response length of 0 makes the server send the body
        // chunked.
        val service = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/v1/billing/status") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(paid.toByteArray()) } }
            start()
        }
        try {
            val platform = TestPlatform()
            val admin = TestPlayer().also { platform.online += it }
            // The bundled config.yml serves as the defaults under the one-line override that
            // points at the local service.
            val bundled = javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)
            val config = Config(YamlConfig(YamlConfig.parse("server: {url: \"http://localhost:${service.address.port}\", token: t}"), bundled))
            val license = License(platform.shared)
            val credentials = Credentials(config, license)
            val watch = Watch(Billing(HttpClient(platform.log, config, credentials), { config }, license),
                Announcements(platform.shared, platform.log), credentials, platform, platform.locales(),
                CoroutineScope(Dispatchers.Default), { ZoneId.of("UTC") })
            // Both polls see the same last_payment_at, so only the first should announce it.
            repeat(2) { runBlocking { watch.check() } }
            // single() fails on zero or two messages, which proves the second poll stayed silent.
            assertContains(admin.sent.single(), "Allay's subscription is paid until")
        } finally {
            service.stop(0)
        }
    }

    @Test
    fun `another plugin's expansion is found and registered`() {
        // The scan takes only classes the other plugin's own loader defines: those of its jar.
        val jar = exampleJar(File(Files.createTempDirectory("example").toFile(), "Stacks.jar"))
        // The proxy's own loader reads the jar, with the test loader as parent, so the scan finds
        // the jar's classes through it.
        val other = Proxy.newProxyInstance(URLClassLoader(arrayOf(jar.toURI().toURL()), javaClass.classLoader), arrayOf(Plugin::class.java)) { proxy, method, args ->
            when (method.name) { "getName" -> "Other"; "equals" -> proxy === args[0]; "hashCode" -> 0; else -> null }
        } as Plugin
        val ids = mutableListOf<String>()
        AllayExpansions.bind(object : AllayExpansions.Host {
            override fun register(expansion: AllayExpansion) { ids += expansion.id() }
            override fun unregister(id: String) { ids -= id }
            // API version 2.0.0 is offered, so the example's v2 expansion is accepted.
            override fun apiVersion() = "2.0.0"
        })
        try {
            val scan = Expansions(object : JavaPlugin() {}, Logger.getGlobal())
            scan.enabled(PluginEnableEvent(other))
            assertEquals(listOf("stacks"), ids)
            // Disabling the same plugin removes what enabling it added.
            scan.disabled(PluginDisableEvent(other))
            assertEquals(emptyList(), ids)
        } finally {
            AllayExpansions.bind(null)
        }
    }
}
