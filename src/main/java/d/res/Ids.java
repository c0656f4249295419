/*
 * Hands out process-wide integer ids from one atomic counter shared by all three methods, so they
 * never hand out the same id until the counter wraps around. The even and odd variants use up the
 * values they skip.
 */
package d.res;

import java.util.concurrent.atomic.AtomicInteger;

public final class Ids {
    private Ids() {
    }

    private static final AtomicInteger UID = new AtomicInteger(0);

    /**
     * Draws values until one is even and throws the odd ones away; with the counter at 5 it skips
     * 5, returns 6 and leaves the counter at 7. Interruption is checked only after a value is
     * thrown away, and it is raised inside a RuntimeException.
     */
    public static final int newEvenUid() throws RuntimeException {
        while (true) {
            int id = UID.getAndIncrement();
            if (id % 2 == 0) {
                return id;
            } else if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(new InterruptedException());
            }
        }
    }

    /**
     * Mirror of newEvenUid that throws even values away.
     */
    public static final int newOddUid() throws RuntimeException {
        while (true) {
            int id = UID.getAndIncrement();
            // After the counter overflows to negative values, id % 2 is -1 for odd ids, so the
            // check is against 0.
            if (id % 2 != 0) {
                return id;
            } else if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(new InterruptedException());
            }
        }
    }

    public static final int newUid() {
        return UID.getAndIncrement();
    }
}
