// Stand-in for the host: tells the listeners registered with a stand-in of one of its own operations, for the other stand-ins.
package host;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HostEvents {
    private HostEvents() {
    }

    /** Tells each listener in turn; a listener that fails is logged and the others are still told. */
    public static <L, E> void fire(List<L> listeners, BiConsumer<L, E> call, E event, Logger logger) {
        for (L listener : listeners) {
            try {
                call.accept(listener, event);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "Listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
