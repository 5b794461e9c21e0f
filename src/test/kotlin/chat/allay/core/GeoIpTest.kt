package chat.allay.core

import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals

class GeoIpTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun str(s: String) = bytes(0x40 or s.length) + s.toByteArray()

    /** A one-node IPv4 country database: addresses whose first bit is 1 are in [country], the rest unknown. */
    private fun mmdb(country: String): ByteArray {
        // Records of 24 bits: left = node count (no data), right = node count + 16 + offset 0 (the data).
        val tree = bytes(0, 0, 1, 0, 0, 17)
        val data = bytes(0xE1) + str("country") + bytes(0xE1) + str("iso_code") + str(country)
        val meta = bytes(0xE9) +
            str("node_count") + bytes(0xC1, 1) +
            str("record_size") + bytes(0xA1, 24) +
            str("ip_version") + bytes(0xA1, 4) +
            str("binary_format_major_version") + bytes(0xA1, 2) +
            str("binary_format_minor_version") + bytes(0xA0) +
            str("build_epoch") + bytes(0x01, 0x02, 1) +
            str("database_type") + str("Test-Country") +
            str("languages") + bytes(0x00, 0x04) +
            str("description") + bytes(0xE0)
        return tree + ByteArray(16) + data + bytes(0xAB, 0xCD, 0xEF) + "MaxMind.com".toByteArray() + meta
    }

    @Test
    fun `the country of a player's address picks its language over the client locale`() {
        val platform = TestPlatform()
        platform.shared.resolve("geoip").apply { mkdirs() }.resolve("country.mmdb").writeBytes(mmdb("DE"))
        val bundled = javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)
        // The server's file as first saved: the bundled config, with its locales.countries.
        val locales = Locales(platform).also { it.load(Config(YamlConfig(bundled, bundled))) }
        // A documentation-range address (first bit 1), so it is public but no real host.
        val address = InetAddress.getByAddress(bytes(203, 0, 113, 7))
        assertEquals("DE", locales.geoIp.country(address))

        val player = TestPlayer()
        locales.login(player.uuid, address)
        assertEquals("de", locales.code(player))
        assertEquals("ip", locales.explain(player).source)
        locales.stop()
    }
}
