package chat.allay.core.tools

/** Orders ints by how many bits they have set, for the merge plan. */
class MergePlanBitCountComparator : Comparator<Int> {
  /**
   * Ints with equal bit counts compare as 0; for example, 1 and 8 tie.
   */
  override fun compare(a: Int, b: Int): Int =
      compareValues(
          Integer.bitCount(a),
          Integer.bitCount(b),
      )
}
