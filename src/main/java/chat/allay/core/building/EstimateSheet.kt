package chat.allay.core.building

import chat.allay.core.Lang

/** The text of the estimate menu: rows of materials, 45 a page, and the lines on the extra needs. */
object EstimateSheet {
    /** Materials one page shows. */
    const val PER_PAGE = 45

    /** One material: [need]ed for the build, [have] nearby (capped at need), [ender] in the ender chest. */
    data class Row(val item: String, val need: Int, val have: Int, val ender: Int) {
        /** How many are still missing, ender chest aside. */
        val short: Int get() = (need - have).coerceAtLeast(0)
    }

    /** Rows missing the most first; in creative, where nothing is short, the most needed first. */
    fun sorted(rows: List<Row>, creative: Boolean): List<Row> =
        if (creative) rows.sortedByDescending { it.need }
        else rows.sortedWith(compareByDescending<Row> { it.short }.thenByDescending { it.need })

    /** Pages the rows take, at least one. */
    fun pages(rows: List<Row>): Int = maxOf(1, (rows.size + PER_PAGE - 1) / PER_PAGE)

    /** The summary item's name and lore. */
    fun summary(lang: Lang, rows: List<Row>, creative: Boolean): Pair<String, List<String>> {
        val blocks = rows.sumOf { it.need }
        val title = lang.text("previews.estimate.summary", "kinds" to rows.size, "count" to blocks)
        if (creative) return title to listOf(lang.text("previews.estimate.creative"))
        val short = rows.sumOf { it.short }
        val ender = rows.sumOf { minOf(it.ender, it.short) }
        return title to listOfNotNull(
            if (short == 0) lang.text("previews.estimate.enough") else lang.text("previews.estimate.short", "count" to short),
            if (ender > 0) lang.text("previews.estimate.in_ender", "count" to ender) else null,
        )
    }

    /** The page line, counted from 1. */
    fun page(lang: Lang, page: Int, pages: Int): String =
        lang.text("previews.estimate.page", "page" to page + 1, "pages" to pages)

    /** A tool's line: [uses] of a [kind] ("hoe", "shovel"). */
    fun tool(lang: Lang, kind: String, uses: Int): String =
        lang.text("previews.estimate.tool_$kind", "count" to uses)

    /** The water bucket's line. */
    fun water(lang: Lang): String = lang.text("previews.estimate.water")

    /** The unobtainable blocks' line, the most first. */
    fun unobtainable(lang: Lang, items: Map<String, Int>, name: (String) -> String): String =
        lang.text("previews.estimate.unobtainable", "blocks" to items.entries.sortedByDescending { it.value }
            .joinToString(", ") { "${it.value} ${name(it.key)}" })

    /** The free blocks' line. */
    fun free(lang: Lang, count: Int): String = lang.text("previews.estimate.free", "count" to count)

    /** A material's lore: needed, nearby, and in the ender chest. */
    fun lore(lang: Lang, row: Row, creative: Boolean): List<String> = listOfNotNull(
        lang.text("previews.estimate.need", "count" to row.need),
        if (creative) null else lang.text("previews.estimate.have", "count" to row.have),
        if (!creative && row.ender > 0) lang.text("previews.estimate.ender", "count" to row.ender) else null,
    )

    /** The stack size a material shows: what is missing, else what is needed, 1 to 64. */
    fun amount(row: Row, creative: Boolean): Int =
        (if (creative || row.short == 0) row.need else row.short).coerceIn(1, 64)
}
