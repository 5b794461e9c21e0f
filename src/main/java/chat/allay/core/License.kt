package chat.allay.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The license key, kept in a file in the plugin's data folder.
 */
class License(folder: File) {
    val file = File(folder, FILE)

    /** Cached against the file's modification time, so an unchanged file is not read again. */
    @Volatile private var cached: Pair<Long, String?>? = null

    /** A file is here but cannot be opened. */
    val unreadable: Boolean get() = file.isFile && !file.canRead()

    /** A file is here, but no valid key came out of it. */
    val broken: Boolean get() = file.isFile && read() == null

    /** The valid key on the first line, trimmed, or `null`. */
    fun read(): String? {
        if (!file.isFile) return null
        val modified = file.lastModified()
        // Only an unchanged modification time reuses the cache. A missing key is cached as well,
        // so a broken file is not read again either.
        cached?.takeIf { it.first == modified }?.let { return it.second }
        val line = try {
            file.readLines().firstOrNull()?.trim()
        } catch (_: IOException) {
            // A file that cannot be read is the same as no file.
            return null
        }
        // Only the first line counts, and it is trimmed before it is checked.
        val value = line?.takeIf(::valid)
        cached = modified to value
        return value
    }

    /** The part of the key before the first dot. */
    val id: String? get() = read()?.substringBefore('.')

    /** Saves a license key, replacing the file. */
    @Synchronized
    fun write(license: String) {
        require(valid(license)) { "not a license" }

        val folder = file.absoluteFile.parentFile
        folder.mkdirs()

        // Written beside the file and moved into place, so a reader never sees half a key.
        val temp = File(folder, "$FILE.tmp")
        // A leftover temp file is removed so the new one is created fresh and restricted before
        // the key goes in.
        temp.delete()
        temp.createNewFile()
        // The permissions are set before writing, so the key is never in a file others can read.
        ownerOnly(temp)
        temp.writeText("${license.trim()}\n")

        // ATOMIC_MOVE throws instead of falling back to a copy.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // The next read picks up the new key even if the modification time is unchanged.
        cached = null
    }

    companion object {
        const val FILE = "license.key"

        /** Text without whitespace or dots, a dot, then text without whitespace. */
        private val LICENSE = Regex("""[^\s.]+\.\S+""")

        /**
         * "abc.def" is valid and has id "abc". "abc" and ".def" are not valid.
         */
        fun valid(value: String): Boolean = LICENSE.matches(value.trim())
    }
}
