package JP.BrileTec.BlockRollback.fabric.command;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The commands being run on the current thread, innermost on top, so that logging done inside a
 * command (for example /fill or /kill) can record which command caused it.
 */
public final class CommandTrackingContext {
    /**
     * Each thread gets its own stack, so commands running on different threads never see each
     * other's entries.
     */
    private static final ThreadLocal<Deque<String>> COMMANDS = ThreadLocal.withInitial(ArrayDeque::new);

    private CommandTrackingContext() {
    }

    /**
     * A null command is kept as an empty string, so every push still pairs with its pop.
     */
    public static void push(String command) {
        COMMANDS.get().push(command == null ? "" : command);
    }

    public static void pop() {
        // pollFirst returns null on an empty stack instead of throwing, so a pop without a push
        // does no harm.
        COMMANDS.get().pollFirst();
    }

    public static String currentCommand() {
        // Null when no command is running on this thread.
        return COMMANDS.get().peekFirst();
    }
}
