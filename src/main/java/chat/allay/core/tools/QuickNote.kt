package chat.allay.core.tools

/**
 * Reads coordinates and a dimension from a note.
 */
object QuickNote {

    class Spot(val x: Int, val y: Int?, val z: Int, val dimension: String?)

    // 1–8 digits, without a dot or comma alongside it: 3.14 is not a coordinate.
    private val NUMBER = Regex("""(?<![\p{L}\d.,])[-−–]?\d{1,8}(?![\p{L}\d]|[.,]\d)""")

    /** Words that name each dimension; the dimension is only taken when exactly one matches. */
    private val NAMES: Map<String, Regex> = linkedMapOf(
        "the_nether" to Regex("(?iU)\\b(ад|ада|аду|аде|адом|незер\\w*|нижн\\w*|nether\\w*|hell)\\b"),
        "the_end" to Regex("(?iU)\\b(энд\\w*|енд\\w*|the end)\\b"),
        "overworld" to Regex("(?iU)\\b(обычн\\w*|верхн\\w*|overworld|oberwelt)\\b"),
    )

    /** Two or three numbers make a spot; any other count gives null. */
    fun spot(text: String): Spot? {
        /**
         * The minus sign and en dash become '-' so toInt parses them. At most 8 digits keeps every
         * value inside Int.
         */
        val nums = NUMBER.findAll(text).map { it.value.replace('−', '-').replace('–', '-').toInt() }.toList()
        /**
         * No match and several matches both leave the dimension null.
         */
        val dim = NAMES.filterValues { it.containsMatchIn(text) }.keys.singleOrNull()
        return when (nums.size) {
            // Two numbers are read as x and z, with no height.
            2 -> Spot(nums[0], null, nums[1], dim)
            3 -> Spot(nums[0], nums[1], nums[2], dim)
            else -> null
        }
    }
}
