package chat.allay.core.tools

/**
 * Pending reminders of one player. Each reminder keeps the cancel function that its
 * schedule returned, so it can be called off later.
 */
class ReminderBook(
    /** How many reminders one player may hold at once; read on every add. */
    private val max: () -> Int,
    /** Makes a candidate id; called again until one doesn't clash with a pending reminder. */
    private val newId: () -> String = ::shortId,
) {

    class Reminder(val id: String, val text: String, val dueAt: Long, val cancel: () -> Unit)

    private val reminders = ArrayList<Reminder>()

    @Synchronized
    fun add(text: String, dueAt: Long, schedule: (String) -> () -> Unit): Reminder {
        /**
         * The cap is only checked on add, so lowering it keeps reminders already over the new
         * limit.
         */
        val cap = max()
        if (reminders.size >= cap) throw ToolError("this player already has $cap reminders pending; cancel one first")
        /**
         * Only pending ids are checked, so a fired or cancelled id may be handed out again.
         */
        val id = generateSequence(newId).first { cand -> reminders.none { it.id == cand } }
        /**
         * If schedule throws, nothing is recorded.
         */
        val reminder = Reminder(id, text, dueAt, schedule(id))
        reminders.add(reminder)
        return reminder
    }

    @Synchronized
    fun list(): List<Reminder> = reminders.sortedBy { it.dueAt }

    @Synchronized
    fun fired(id: String) {
        // This removes the reminder without calling its cancel function. It matches ids
        // case-sensitively, unlike cancel.
        reminders.removeIf { it.id == id }
    }

    @Synchronized
    fun cancel(id: String): Int {
        // Case is ignored so an id typed in capitals still matches. The result is 0 or 1.
        val reminder = reminders.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: return 0
        reminders.remove(reminder)
        reminder.cancel()
        return 1
    }

    @Synchronized
    fun cancelAll(): Int {
        val n = reminders.size
        // Every cancel function runs while the lock is held, before the list is emptied.
        reminders.forEach { it.cancel() }
        reminders.clear()
        return n
    }

    companion object {
        // Four characters from 31 is 31^4 ≈ 920 000 ids; the alphabet leaves out 0, 1, i, l and o.
        private const val ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

        fun shortId(): String = (1..4).map { ALPHABET.random() }.joinToString("")
    }
}
