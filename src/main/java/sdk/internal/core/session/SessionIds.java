/*
 * Holds one process-wide random session id. startSession replaces it, and volatile makes the new
 * id visible to other threads at once.
 */
package sdk.internal.core.session;

import java.util.UUID;

/**
 * The id of the current session, null until one starts.
 */
public class SessionIds {
    private static volatile UUID sessionId;

    public static UUID getSessionId() {
        return sessionId;
    }

    public static void startSession() {
        sessionId = UUID.randomUUID();
    }
}
