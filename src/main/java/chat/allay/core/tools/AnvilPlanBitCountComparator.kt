package chat.allay.core.tools

/** Orders ints by how many bits they have set, for the anvil plan. */
class AnvilPlanBitCountComparator : Comparator<Int> {
  /**
   * Ints with equal bit counts compare as 0; for example, 3 and 5 tie.
   */
  override fun compare(a: Int, b: Int): Int =
      compareValues(
          Integer.bitCount(a),
          Integer.bitCount(b),
      )
}
