package chat.allay.spigot.tools

import chat.allay.core.Legacy
import chat.allay.core.tools.WrittenBook
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta

/** Builds live written book items from a book spec. */
internal object BookItems {

    fun item(book: WrittenBook, author: String): ItemStack {
        val item = ItemStack(Material.WRITTEN_BOOK)
        val meta = item.itemMeta as BookMeta
        meta.title = book.title.take(32)  // titles are capped at 32 chars
        meta.author = author
        meta.generation = BookMeta.Generation.ORIGINAL
        meta.pages = book.pages.map(Legacy::color)
        // itemMeta hands out a copy, so the edits reach the item only once the meta is assigned
        // back.
        item.itemMeta = meta
        return item
    }
}
