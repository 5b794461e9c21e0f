package chat.allay.core.tools

/**
 * A player's standing goals, kept behind one lock together with the items the
 * player has lost to death and not yet picked back up.
 */
class GoalBook(
    initial: List<Goal>,
    private val max: () -> Int,
    private val newId: () -> String = ReminderBook::shortId,
) {
  private val goals: MutableList<Goal> = initial.toMutableList()
  private val deathDrops = HashMap<String, Long>()

  @Synchronized
  fun add(make: (String) -> Goal): Goal {
    // The cap is read on every call, so a changed limit applies to the next add; goals already
    // over it are kept.
    val cap = max()
    if (goals.size >= cap) {
      throw ToolError("this player already has $cap goals; cancel one first")
    }
    // Draws ids until one is not used by any current goal, so ids stay unique within this book.
    val id = generateSequence(newId).first { candidate -> goals.none { it.id == candidate } }
    return make(id).also(goals::add)
  }

  @Synchronized fun all(): List<Goal> = goals.toList()

  @Synchronized
  fun remove(id: String): Goal? =
      goals.firstOrNull { it.id.equals(id, ignoreCase = true) }?.also(goals::remove)

  /** Removes every goal and returns how many there were. */
  @Synchronized
  fun clear(): Int {
    val n = goals.size
    goals.clear()
    return n
  }

  /**
   * Sets one goal's progress to an observed count. The count is an
   * observation, not an increment: setting the same number twice moves
   * nothing. A negative count is taken as zero. Null when the id is gone.
   */
  @Synchronized
  fun progress(id: String, value: Long): Goal? {
    val i = goals.indexOfFirst { it.id == id }
    if (i < 0) return null
    val goal = goals[i]
    if (goal.progress != value) goals[i] = goal.copy(progress = value.coerceAtLeast(0))
    return goals[i]
  }

  /**
   * Moves a goal's target to the given distance from where the player stands
   * and starts its progress over. Null when the id is gone.
   */
  @Synchronized
  fun rebase(id: String, distance: Long): Goal? {
    val i = goals.indexOfFirst { it.id == id }
    if (i < 0) return null
    // The target is never below 1; progress starts over from the new base.
    goals[i] = goals[i].copy(target = maxOf(1L, distance), baseline = distance, progress = 0L)
    return goals[i]
  }

  /** Records items a player has lost to death and not yet picked back up. */
  @Synchronized
  fun died(drops: Map<String, Int>) {
    // Losses add up per material across deaths until they are picked back up.
    for ((material, count) in drops) deathDrops.merge(material, count.toLong(), Long::plus)
  }

  /**
   * Credits picked-up items to the player's pickup goals for that material.
   * Items the player lost to death and picks back up are not counted; only
   * what exceeds what was lost lands on the goals. Returns the goals that
   * were credited.
   */
  @Synchronized
  fun pickedUp(item: String, count: Int): List<Goal> {
    val owed = deathDrops[item] ?: 0L
    // Example: 5 owed, 8 picked up: 5 repay the debt, 0 stay owed, 3 are credited. With 3 picked
    // up, 2 stay owed and nothing is credited.
    val repaid = minOf(owed, count.toLong())
    if (repaid > 0) deathDrops[item] = owed - repaid
    val fresh = count - repaid
    if (fresh <= 0) return emptyList()
    // Every pickup goal for this material gets the full fresh count.
    return goals.mapIndexedNotNull { i, goal ->
      if (goal.kind != "pickup" || goal.material != item) return@mapIndexedNotNull null
      val raised = goal.copy(progress = goal.progress + fresh)
      goals[i] = raised
      raised
    }
  }
}
