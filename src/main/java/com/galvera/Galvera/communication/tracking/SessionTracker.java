package com.galvera.Galvera.communication.tracking;

/**
 * Marks the start of the host's app session, at SDK init.
 */
public final class SessionTracker {
    private static long startMillis = 0;

    private SessionTracker() {}

    /** Records when the app session started; later calls keep the first time. */
    public static synchronized void start() {
        if (startMillis == 0) {
            startMillis = System.currentTimeMillis();
        }
    }
}
