/*
 * Holds process-wide host status in static volatile fields and copy-on-write lists that any thread
 * may update. Updaters call changed(), which posts one pass over every registered listener onto
 * the main looper. The class cannot be instantiated, and its two helpers group an id or code for
 * display.
 */
package br.com.ixleto.host;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process shared state for the host: registration status, pending
 * requests and active sessions, with listeners notified on the UI thread
 * via {@link #main()}.
 */
public final class HostState {

    private HostState() {}

    public static volatile boolean running;
    public static volatile boolean online;
    public static volatile long publicId;
    public static volatile String code = "";
    public static volatile long codeExpiresAt;
    /** Linked account, if any. */
    public static volatile String linkedAccount;
    /** Explanation of a hosting problem, if any. */
    public static volatile String problem;
    /** Transient notice for the UI. */
    public static volatile String alert;
    /** Whether viewers may control this device. */
    public static volatile boolean allowInput = true;

    /**
     * Copy-on-write lists let the UI iterate while other threads add or remove entries.
     */
    public static final List<Request> pending = new CopyOnWriteArrayList<>();
    public static final List<Session> sessions = new CopyOnWriteArrayList<>();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onHostStateChanged();
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(Listener l) {
        LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    /** Fire-and-forget: schedule a refresh on the UI thread. */
    public static void changed() {
        // Listeners run later on the main thread in registration order, over whatever list exists
        // when the post runs.
        MAIN.post(() -> {
            for (Listener l : LISTENERS) {
                l.onHostStateChanged();
            }
        });
    }

    public static Handler main() {
        return MAIN;
    }

    /** Digits -> display layouts ("xxx xxx xxx", 4-4). */
    public static String formatId(long id) {
        // For example, 123456789 becomes 123 456 789; strings of any other length come back
        // unchanged.
        String s = String.valueOf(id);
        return s.length() == 9 ? s.substring(0, 3) + " " + s.substring(3, 6)
                + " " + s.substring(6) : s;
    }

    public static String formatCode(String code) {
        // For example, ABCD1234 becomes ABCD 1234.
        return code.length() == 8
                ? code.substring(0, 4) + " " + code.substring(4) : code;
    }

    public static final class Request {
        public final String sessionId;
        public final String viewer;
        public final String ip;
        /**
         * Stamped with wall-clock millis when the request is built.
         */
        public final long receivedAt = System.currentTimeMillis();

        /**
         * Package-private, so entries are only created inside this package.
         */
        Request(String sessionId, String viewer, String ip) {
            this.sessionId = sessionId;
            this.viewer = viewer;
            this.ip = ip;
        }
    }

    public static final class Session {
        public final String sessionId;
        public final String viewer;
        public final long startedAt = System.currentTimeMillis();

        Session(String sessionId, String viewer) {
            this.sessionId = sessionId;
            this.viewer = viewer;
        }
    }
}
