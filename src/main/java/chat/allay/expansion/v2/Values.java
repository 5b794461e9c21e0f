package chat.allay.expansion.v2;

/**
 * The typed arguments of one read, looked up by their {@link Arg}.
 */
public interface Values {
    /** The value of {@code arg}, null when absent without a fallback; throws
     *  IllegalStateException for an argument the read didn't declare. */
    <T> T get(Arg<T> arg);
}
