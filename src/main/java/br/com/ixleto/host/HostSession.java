/*
 * Runs one host-side remote session. A reader loop on the caller's thread decodes viewer control
 * messages and sends each one to input, policy or reconfiguration. Meanwhile a single daemon
 * executor configures capture, encodes changed tiles paced to a frame rate, and later sends
 * refinement tiles once the screen has been quiet. Frame notifications set a dirty flag and queue
 * at most one encode at a time. A reconfigure flag stops encoding and refinement until sizes,
 * buffer and encoder are reset and the viewer has the new screen description with a bumped
 * generation. When the transport yields a null message, the executor, source and socket are
 * stopped.
 */
package br.com.ixleto.host;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Host-side session core — the capture → tile-encode → send loop and the
 * input/control dispatcher.
 *
 * <p>The platform dependencies are the three small interfaces
 * ({@link FrameSource}, {@link InputSink}, {@link Policy}).
 *
 * <p>Threading: {@link #run()} (the WebSocket reader) and the capture executor
 * run concurrently. Capture, encoding, reconfiguration and refinement run on
 * the single capture executor.
 */
public final class HostSession {

    /**
     * Refinement tiles are only sent once this many milliseconds have passed since the last encode
     * that produced tiles.
     */
    private static final long REFINE_AFTER_MS = 150L;
    /**
     * These bounds cap the automatic JPEG quality that adaptAuto moves within.
     */
    private static final int AUTO_MIN = 45;
    private static final int AUTO_MAX = 92;

    /** Captured-screen access. {@link #configure} returns {capW, capH, delivW,
     *  delivH} and registers the listener that is notified of new frames;
     *  {@link #readFrame} copies the latest frame into the given buffer. */
    public interface FrameSource {
        /**
         * Called on the capture executor with the longest allowed side; the result must hold at
         * least four values, read as captured width and height, then delivered width and height.
         */
        int[] configure(int maxDim, Runnable onFrame);
        /** Current desktop size {w, h}, or null if unknown. */
        int[] desktopSize();
        /**
         * Returning false makes encodeTask skip the round without updating lastEncodeAt.
         */
        boolean readFrame(int[] dst);
        void stop();
    }

    /** Client→host input gateway. */
    public interface InputSink {
        void mouseMove(float fx, float fy);
        void mouseButton(int button, boolean down);
        void wheel(int delta, boolean horizontal);
        void key(int specialKey, boolean down);
        void typeText(String text);
        /** @return a one-line notice for the viewer, or null if executed. */
        String action(int action);
        /**
         * Checked at session start and before each mouse, key and text event; remote actions do
         * not consult it.
         */
        boolean available();
    }

    /** Session policy: input gating and clipboard. */
    public interface Policy {
        boolean allowInput();
        void onClipboard(String text);
    }

    private final WsClient ws;
    private final FrameSource source;
    private final TileEncoder enc;
    private final InputSink input;
    private final Policy policy;

    /** Single daemon thread = the capture/encoder + reconfigure executor. */
    private final ScheduledExecutorService ex =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "host-capture");
                t.setDaemon(true);
                return t;
            });

    // Shared, cross-thread
    private volatile boolean stopped;
    /**
     * Set by the viewer: 0, 1 and 2 are fixed presets, and any other value (3 at start) gives a
     * 1600 side with the automatic JPEG quality.
     */
    private volatile int quality = 3;
    /**
     * Starts true so no encode or refinement runs before the first reconfigureTask has finished.
     */
    private volatile boolean reconfigure = true;

    // Capture-executor-confined
    private int sw, sh, dw, dh;
    /**
     * Holds sw*sh pixels, is reallocated on each reconfigure, and is shared by encode and refine.
     */
    private int[] cur;
    /**
     * Sent with the screen info and with every tiles message; kept to one byte.
     */
    private int generation;
    private boolean encodeQueued;
    /**
     * lastEncodeAt drives frame pacing, while lastChangeAt starts the quiet window that refinement
     * waits for.
     */
    private long lastEncodeAt, lastChangeAt;
    /**
     * Volatile because onFrame sets it from the frame listener's thread while executor tasks clear
     * and read it.
     */
    private volatile boolean frameDirty;
    private ScheduledFuture<?> refineFuture;
    /** Auto-quality state, touched only on the capture executor. */
    private int autoQ = 78;
    /**
     * Smoothed encode load as a fraction of one frame interval.
     */
    private double loadEma = 0.30;
    /** Whether the "no input" notice has already been sent. */
    private boolean noInputNoticeSent;

    /**
     * Written on both the reader thread and the executor, under the lock.
     */
    public volatile long bytesSent;

    public HostSession(WsClient ws, FrameSource source, InputSink input,
                       Policy policy, TileEncoder.Codec codec) {
        this.ws = ws;
        this.source = source;
        this.input = input;
        this.policy = policy;
        this.enc = new TileEncoder(codec);
    }

    /** Drive the reader loop on the calling thread; tears the session down
     *  when the connection ends. */
    public void run() throws IOException {
        // Queued first, so on the single executor capture is set up before the notice check and
        // the first rotation check, which then runs every second.
        ex.execute(this::reconfigureTask);
        ex.scheduleWithFixedDelay(this::watchRotation, 1000, 1000, TimeUnit.MILLISECONDS);
        // Tell the viewer early if input control is unavailable.
        ex.execute(() -> {
            if (!input.available()) {
                notice(noInputText());
            }
        });
        try {
            while (true) {
                // A null message ends the loop; text frames are skipped because control is handled
                // only as binary.
                WsClient.Message m = ws.receive();
                if (m == null) {
                    break;
                }
                if (m.text) {
                    continue;
                }
                try {
                    // An IllegalArgumentException drops just that message, but an IOException from
                    // a send leaves the loop and goes to teardown.
                    handle(m.data);
                } catch (IllegalArgumentException ignored) {
                    // malformed client control — ignore
                }
            }
        } finally {
            // Set before shutdown so tasks still running or being scheduled return early;
            // shutdownNow also interrupts the capture thread.
            stopped = true;
            ex.shutdownNow();
            try {
                // A runtime failure while stopping the source must not keep the socket from being
                // closed.
                source.stop();
            } catch (RuntimeException ignored) {
            }
            ws.close();
        }
    }

    /** Close the transport. */
    public void close() {
        ws.close();
    }

    /**
     * Quality 3, or any value not listed, maps to 1600.
     */
    private int maxDim() {
        switch (quality) {
            case 0: return 960;
            case 1: return 1280;
            case 2: return 2560;
            default: return 1600;
        }
    }

    /**
     * For example, quality 1 gives 60, while quality 3 returns the current autoQ, which is 78
     * until adaptAuto changes it.
     */
    private int baseJpeg() {
        switch (quality) {
            case 0: return 35;
            case 1: return 60;
            case 2: return 92;
            default: return autoQ;
        }
    }

    /**
     * Pacing interval is 1000/fps in integer ms: 83 at 12 fps and 66 at 15.
     */
    private int fps() {
        return quality == 0 ? 12 : 15;
    }

    // Capture-executor work ---------------------------------------------------

    private void reconfigureTask() {
        if (stopped) {
            return;
        }
        try {
            // Cleared before configure, so only frames notified from here on leave it set.
            frameDirty = false;
            int[] res = source.configure(maxDim(), this::onFrame);
            sw = res[0];
            sh = res[1];
            dw = res[2];
            dh = res[3];
            // Sized for the captured, not delivered, dimensions; for example, 1280x720 needs
            // 921600 ints.
            cur = new int[sw * sh];
            enc.reset();
            // Cleared only after sizes, buffer and encoder agree, so encodeTask and refinement
            // never see a half-updated setup.
            reconfigure = false;
            // Masked to one byte, so 255 wraps to 0.
            generation = (generation + 1) & 0xFF;
            // monitors: a single virtual screen
            send(Protocol.monitorsSingle(dw, dh));
            send(Protocol.screenInfo(sw, sh, dw, dh, quality, generation));
            send(Protocol.hostInfo(1));
            // Frames notified during configuration were dropped by encodeTask while reconfigure
            // was true, leaving frameDirty set; calling onFrame queues one paced encode for them.
            if (frameDirty) {
                onFrame();
            }
        } catch (IOException e) {
            close();
        } catch (RuntimeException e) {
            // Capture failures are reported to the viewer instead of
            // silently killing the capture task.
            notice("N\u00e3o foi poss\u00edvel capturar a tela: " + e.getMessage());
        }
    }

    /**
     * Runs every second on the executor and reconfigures inline when the reported desktop size
     * differs from the delivered size. It is skipped while a reconfigure is already pending.
     */
    private void watchRotation() {
        if (stopped || reconfigure) {
            return;
        }
        int[] sz = source.desktopSize();
        if (sz != null && (sz[0] != dw || sz[1] != dh)) {
            reconfigure = true;
            reconfigureTask();
        }
    }

    /** One round queued, paced to the current fps. Called from the frame
     *  listener's thread. */
    private void onFrame() {
        if (stopped) {
            return;
        }
        // Set before taking the lock, so an encode that has already cleared encodeQueued still
        // sees this frame.
        frameDirty = true;
        // The lock makes the test-and-set of encodeQueued atomic, so a burst of frames queues a
        // single encode.
        synchronized (this) {
            if (encodeQueued) {
                return;
            }
            encodeQueued = true;
        }
        // This waits until one interval after the last encode: at 15 fps with the last encode 20
        // ms ago, the wait is 66-20=46 ms, and a negative result runs at once.
        long wait = (1000 / fps()) - (System.currentTimeMillis() - lastEncodeAt);
        try {
            ex.schedule(this::encodeTask, Math.max(0, wait), TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // The capture executor is already shut down.
        }
    }

    private void encodeTask() {
        // Clear before reading: frames landing during the encode re-arm the task.
        synchronized (this) {
            encodeQueued = false;
        }
        // Returning while reconfigure is set leaves frameDirty true, which reconfigureTask relies
        // on to re-queue the frame.
        if (stopped || reconfigure || !frameDirty) {
            return;
        }
        // Cleared before reading so a frame notified during readFrame sets it again and arms
        // another round.
        frameDirty = false;
        long t0 = System.nanoTime();
        if (!source.readFrame(cur)) {
            return;
        }
        // Pacing counts from when a frame was actually read, not from when the task was scheduled.
        lastEncodeAt = System.currentTimeMillis();
        try {
            List<Protocol.Tile> tiles = enc.encode(cur, sw, sh, baseJpeg());
            if (!tiles.isEmpty()) {
                // Only rounds that produce tiles restart the refinement quiet window.
                lastChangeAt = lastEncodeAt;
                send(Protocol.tiles(tiles, generation));
                if (quality == 3) {
                    // Load is encode plus send time over the frame interval; for example, 40 ms at
                    // 15 fps gives 40/66.7 = 0.6.
                    double loadMs = (System.nanoTime() - t0) / 1e6;
                    adaptAuto(loadMs / (1000.0 / fps()));
                }
            }
            // Called after every successful read, even one with no tiles, which cancels any
            // refinement still waiting.
            scheduleRefine();
        } catch (IOException e) {
            close();
        }
    }

    private void adaptAuto(double load) {
        // Moving average that weights the newest sample at 0.3. Starting from 0.30, a load of 1.5
        // gives 0.21+0.45=0.66, so quality stays put. Above 0.90 quality drops by 8 down to 45;
        // below 0.40 it rises by 2 up to 92.
        loadEma = loadEma * 0.7 + load * 0.3;
        if (loadEma > 0.90) {
            autoQ = Math.max(AUTO_MIN, autoQ - 8);
        } else if (loadEma < 0.40) {
            autoQ = Math.min(AUTO_MAX, autoQ + 2);
        }
    }

    /**
     * Keeps at most one refinement pending: the old one is cancelled without interruption, and
     * none is scheduled when the encoder has nothing to refine.
     */
    private void scheduleRefine() {
        if (refineFuture != null) {
            refineFuture.cancel(false);
        }
        if (!enc.hasPendingRefinement()) {
            return;
        }
        try {
            refineFuture = ex.schedule(() -> {
                // A new frame or a reconfigure supersedes this refinement; the next encode
                // schedules a fresh one.
                if (stopped || frameDirty || reconfigure) {
                    return;
                }
                try {
                    // If a change landed under 150 ms ago, the check is deferred by another full
                    // 150 ms instead of refining now.
                    if (System.currentTimeMillis() - lastChangeAt < REFINE_AFTER_MS) {
                        scheduleRefine(); // re-verify after the next quiet window
                        return;
                    }
                    List<Protocol.Tile> tiles = enc.refine(cur, sw, sh);
                    if (!tiles.isEmpty()) {
                        send(Protocol.tiles(tiles, generation));
                    }
                } catch (IOException e) {
                    close();
                }
            }, REFINE_AFTER_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // The capture executor is already shut down.
        }
    }

    // Control dispatch (reader thread) --------------------------------------

    private void handle(byte[] data) throws IOException {
        // File messages get only a notice; every other type goes to the switch, and unknown ones
        // are ignored.
        int t = Protocol.type(data);
        if (Protocol.isFileMessage(t)) {
            notice("A transfer\u00eancia de arquivos n\u00e3o est\u00e1 dispon\u00edvel no celular.");
            return;
        }
        switch (t) {
            case 48: // set quality
                // Written on the reader thread and read by the executor; raising reconfigure
                // before queuing halts encoding at once.
                quality = Protocol.setQuality(data);
                this.reconfigure = true;
                ex.execute(this::reconfigureTask);
                break;
            case 49: // select monitor
                // The monitor choice is decoded and discarded, but the screen is still
                // reconfigured.
                Protocol.selectMonitor(data); // single virtual screen: ignored
                this.reconfigure = true;
                ex.execute(this::reconfigureTask);
                break;
            case 16: // mouse move
                if (canInput()) {
                    float[] p = Protocol.mouseMove(data);
                    input.mouseMove(p[0], p[1]);
                }
                break;
            case 17: // mouse button
                if (canInput()) {
                    int[] b = Protocol.mouseButton(data);
                    input.mouseButton(b[0], b[1] != 0);
                }
                break;
            case 18: // wheel
                if (canInput()) {
                    int[] w = Protocol.wheel(data);
                    input.wheel(w[0], w[1] != 0);
                }
                break;
            case 19: // key
                if (canInput()) {
                    int[] k = Protocol.key(data);
                    // The down flag comes from the third decoded field; the second is not used
                    // here.
                    input.key(k[0], k[2] != 0);
                }
                break;
            case 20: // typed text
                if (canInput()) {
                    String s = Protocol.decodeText(data);
                    // Typed text is cut to its first 2000 chars.
                    input.typeText(s.length() > 2000
                            ? s.substring(0, 2000) : s);
                }
                break;
            case 32: // clipboard
                // Clipboard text goes to the policy without the input gate.
                policy.onClipboard(Protocol.decodeText(data));
                break;
            case 113: { // remote action
                // Unlike canInput, this checks only the policy and sends its refusal notice every
                // time.
                if (!policy.allowInput()) {
                    notice("O dono do celular permite apenas ver a tela (controle desativado).");
                    break;
                }
                String note = input.action(Protocol.remoteAction(data));
                if (note != null) {
                    notice(note);
                }
                break;
            }
            case 64: // ping
                Protocol.isPing(data);
                send(Protocol.pong(data));
                break;
            case 112: // chat
                notice("O chat n\u00e3o est\u00e1 dispon\u00edvel no celular.");
                break;
            default:
                break; // unknown types are ignored
        }
    }

    /** Whether viewer input may be applied; the first refusal sends the
     *  viewer a notice explaining why. */
    private boolean canInput() throws IOException {
        // One flag covers both refusal reasons, so only the first refusal of either kind sends a
        // notice.
        if (!policy.allowInput()) {
            if (!noInputNoticeSent) {
                noInputNoticeSent = true;
                notice("O dono do celular permite apenas ver a tela (controle desativado).");
            }
            return false;
        }
        if (!input.available()) {
            if (!noInputNoticeSent) {
                noInputNoticeSent = true;
                notice(noInputText());
            }
            return false;
        }
        return true;
    }

    private static String noInputText() {
        return "O controle remoto ainda n\u00e3o est\u00e1 ativado neste celular (o dono precisa "
                + "ligar o servi\u00e7o de Acessibilidade do TelaMove). Voc\u00ea s\u00f3 pode ver a tela.";
    }

    /**
     * Send failures close the transport instead of propagating to the caller.
     */
    private void notice(String text) {
        try {
            send(Protocol.text(80, text));
        } catch (IOException e) {
            close();
        }
    }

    /**
     * Every outgoing message passes through here, so bytesSent counts all of them.
     */
    private void send(byte[] msg) throws IOException {
        ws.sendBinary(msg);
        synchronized (this) {
            bytesSent += msg.length;
        }
    }
}
