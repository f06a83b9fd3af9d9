/*
 * Drives HostAgent end to end against a test Server on a free port. Registration must first bring
 * HostState online. A viewer then asks to connect over HTTP, the agent answers the pending
 * request, and the test reads the session's binary messages with WsClient from the relay URL
 * returned by the status call. Static HostState fields are polled with waitFor rather than read
 * once. The last test signs in, reads the second-factor code from console output, and links the
 * device to the account.
 */
package br.com.ixleto.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telamove.stub.Server;

/** Registration, requests, streaming and linking through the agent against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HostAgentTest {
  private Server server;
  private String base;
  private HostAgent agent;

  /** A 130x70 screen that changes once, so tiles come as JPEG and then as PNG refinement. */
  private static final class Screen implements HostSession.FrameSource {
    /**
     * onFrame runs at once, and 130x70 is reported in all four slots, so a frame is ready from the
     * start.
     */
    @Override public int[] configure(int maxDim, Runnable onFrame) {
      onFrame.run();
      return new int[] {130, 70, 130, 70};
    }
    @Override public int[] desktopSize() {
      return null;
    }
    @Override public boolean readFrame(int[] dst) {
      // Every frame is one solid colour, so no tile changes after the first encode. The pending
      // JPEG tiles are then sent again as PNG refinement.
      java.util.Arrays.fill(dst, 0xFF3366CC);
      return true;
    }
    @Override public void stop() {}
  }

  @Before public void start() throws Exception {
    // The Server is given the single account that the linking test signs in with.
    server = new Server(0, "ana@exemplo.com:segredo").start();
    base = "http://localhost:" + server.port() + "/";
    Context ctx = RuntimeEnvironment.getApplication();
    // android_id is set before the agent and its DeviceInventory are built from this context.
    Settings.Secure.putString(ctx.getContentResolver(), "android_id", "0123456789abcdef");
    // HostState is static and outlives each test, so its pending list is cleared first.
    HostState.pending.clear();
    agent = new HostAgent(base, new AndroidSupport.DeviceInventory(ctx),
        new AndroidSupport.PrefsStore(ctx), ws -> new HostSession(ws, new Screen(), new A11yInput(),
            new HostSession.Policy() {
              @Override public boolean allowInput() {
                return HostState.allowInput;
              }
              @Override public void onClipboard(String text) {}
            }, new AndroidSupport.BitmapCodec()));
    agent.start();
    // The tests read publicId and code, so registration must be online before any of them runs.
    waitFor(() -> HostState.online);
  }

  @After public void stop() throws Exception {
    agent.stop();
    server.stop();
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 s in all. It then asserts the condition, so a timeout
   * fails the test.
   */
  private static void waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
    for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(c.getAsBoolean());
  }

  private String connect(String code) throws Exception {
    // Sends a connect request with no bearer token. On success it returns the sessionId, otherwise
    // the server's error text.
    Net.Response r = Net.post(Net.url(base, "/api/viewer/connect"),
        MiniJson.obj("publicId", HostState.publicId, "code", code, "viewer", "Bia"), null);
    return r.ok() ? MiniJson.str(MiniJson.parseObject(r.body), "sessionId") : r.error();
  }

  private Map<String, Object> status(String sessionId) throws Exception {
    return MiniJson.parseObject(Net.post(Net.url(base, "/api/viewer/status"),
        MiniJson.obj("sessionId", sessionId), null).body);
  }

  private static int next(WsClient ws, int type) {
    byte[] d = nextMessage(ws, type);
    // Returns byte 12 if the message is longer than 12 bytes, else byte 1. In a TILES message,
    // bytes 0 to 3 are the type, generation and 2-byte count, and x, y, w and h take 2 bytes each
    // at 4 to 11. Byte 12 is therefore the first tile's format.
    return d.length > 12 ? d[12] : d[1];
  }

  @Test public void acceptedViewerGetsTheScreenAndAnswers() throws Exception {
    assertEquals(9, String.valueOf(HostState.publicId).length());
    assertEquals(8, HostState.code.length());
    // Nine characters can never equal the 8-character code, so the server must refuse it.
    assertEquals("Código de acesso incorreto.", connect("00000000x"));
    String id = connect(HostState.code);
    waitFor(() -> HostState.pending.size() == 1);
    assertEquals("Bia", HostState.pending.get(0).viewer);
    agent.answer(HostState.pending.get(0), true);
    // The status of an accepted session carries the relay URL that the viewer connects to.
    WsClient ws = new WsClient(MiniJson.str(status(id), "relay"));
    next(ws, Protocol.MONITORS);
    next(ws, Protocol.SCREEN_INFO);
    // Three 64-pixel columns and two rows: the first tile's format byte, JPEG then PNG.
    assertEquals(Protocol.FORMAT_JPEG, next(ws, Protocol.TILES));
    assertEquals(Protocol.FORMAT_PNG, next(ws, Protocol.TILES));
    waitFor(() -> HostState.sessions.size() == 1);
    // Type 64 is a ping, so the host must send back the same bytes with type PONG.
    ws.sendBinary(new byte[] {64, 7});
    next(ws, Protocol.PONG);
    // 96 falls in the file-transfer range. The host must answer with a type 80 text message
    // containing "arquivos".
    ws.sendBinary(new byte[] {96});
    assertTrue(Protocol.decodeText(nextMessage(ws, 80)).contains("arquivos"));
    // Ending the session from the host side must empty HostState.sessions.
    agent.end(HostState.sessions.get(0).sessionId);
    waitFor(() -> HostState.sessions.isEmpty());
  }

  /**
   * Skips messages of other types. If receive returns null because the connection closed, the test
   * fails.
   */
  private static byte[] nextMessage(WsClient ws, int type) {
    for (WsClient.Message m; (m = ws.receive()) != null; ) {
      if (Protocol.type(m.data) == type) {
        return m.data;
      }
    }
    throw new AssertionError("no message of type " + type);
  }

  @Test public void refusedViewerIsTold() throws Exception {
    String id = connect(HostState.code);
    waitFor(() -> HostState.pending.size() == 1);
    agent.answer(HostState.pending.get(0), false);
    // A refused request shows as state rejected in the viewer's status call and leaves no pending
    // request behind.
    assertEquals("rejected", MiniJson.str(status(id), "state"));
    assertTrue(HostState.pending.isEmpty());
  }

  @Test public void linksToTheAccount() throws Exception {
    // System.out is captured during login and restored in finally, so a failure cannot leave it
    // redirected. The second-factor code is then read from the captured text.
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    AccountLinker.Login l;
    try {
      assertEquals("E-mail ou senha incorretos.",
          AccountLinker.login(base, "ana@exemplo.com", "errada").error);
      l = AccountLinker.login(base, "ana@exemplo.com", "segredo");
    } finally {
      System.setOut(out);
    }
    assertTrue(l.mfaRequired);
    assertEquals("Código incorreto.", AccountLinker.verifyMfa(base, l.mfaToken, "x").error);
    Matcher m = Pattern.compile("código de acesso: (\\d+)").matcher(console.toString());
    assertTrue(m.find());
    AccountLinker.Login v = AccountLinker.verifyMfa(base, l.mfaToken, m.group(1));
    // The fresh token does not see the device as linked yet. linkAccount must link it and return
    // the account label, which HostState must also record.
    assertFalse(AccountLinker.isLinked(base, v.accessToken, HostState.publicId));
    assertEquals("ana@exemplo.com", agent.linkAccount(v.accessToken));
    assertEquals("ana@exemplo.com", HostState.linkedAccount);
  }
}
