/*
 * Keeps the phone registered with the server on one background thread: it registers once with
 * the hardware key and inventory and keeps the public id and token in the Store, then sends a
 * heartbeat with the load sample every few seconds. Each heartbeat answer brings the access code,
 * its expiry and the viewers' pending requests, which are copied into HostState. Accepting a
 * request opens the relay socket and runs the session built by the given factory on its own
 * thread, listed in HostState.sessions until it ends.
 */
package br.com.ixleto.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Registro do celular no servidor, código de acesso, pedidos e sessões. */
public final class HostAgent {

  /** Dados do aparelho enviados no registro e nos heartbeats. */
  public interface Inventory {
    /** A stable key for this device, or null when it cannot be read. */
    String hardwareKey();
    Map<String, Object> collect();
    /** {cpu %, ram %}. */
    double[] sample();
  }

  /** Persistência simples de texto. */
  public interface Store {
    String get(String key);
    void put(String key, String value);
    void remove(String key);
  }

  static final long HEARTBEAT_MS = 3000;

  private final String baseUrl;
  private final Inventory inventory;
  private final Store store;
  private final Function<WsClient, HostSession> sessions;
  /** Requests already answered, so a heartbeat that still lists them does not bring them back. */
  private final Set<String> answered = ConcurrentHashMap.newKeySet();
  private final Map<String, HostSession> live = new ConcurrentHashMap<>();
  private volatile Thread thread;
  private String token;

  public HostAgent(String baseUrl, Inventory inventory, Store store,
      Function<WsClient, HostSession> sessions) {
    this.baseUrl = baseUrl;
    this.inventory = inventory;
    this.store = store;
    this.sessions = sessions;
  }

  public void start() {
    HostState.running = true;
    String linked = store.get("linkedAccount");
    if (linked != null) {
      HostState.linkedAccount = linked;
    }
    thread = new Thread(this::loop, "host-agent");
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() {
    HostState.running = false;
    HostState.online = false;
    Thread t = thread;
    if (t != null) {
      t.interrupt();
    }
    for (HostSession s : live.values()) {
      s.close();
    }
    HostState.pending.clear();
    HostState.changed();
  }

  private void loop() {
    while (HostState.running && !Thread.currentThread().isInterrupted()) {
      try {
        if (token == null) {
          register();
        }
        heartbeat();
        HostState.problem = null;
      } catch (IOException e) {
        HostState.online = false;
        HostState.problem = e.getMessage();
      }
      HostState.changed();
      try {
        Thread.sleep(HEARTBEAT_MS);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void register() throws IOException {
    token = store.get("token");
    String id = store.get("publicId");
    if (token != null && id != null) {
      HostState.publicId = Long.parseLong(id);
      return;
    }
    String key = inventory.hardwareKey();
    if (key == null) {
      throw new IOException("Não foi possível identificar este aparelho.");
    }
    Net.Response r = Net.post(Net.url(baseUrl, "/api/agent/register"),
        MiniJson.obj("hardwareKey", key, "inventory", inventory.collect()), null);
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    Map<String, Object> m = MiniJson.parseObject(r.body);
    token = MiniJson.str(m, "token");
    long publicId = ((Number) m.get("publicId")).longValue();
    store.put("token", token);
    store.put("publicId", String.valueOf(publicId));
    HostState.publicId = publicId;
  }

  @SuppressWarnings("unchecked")
  private void heartbeat() throws IOException {
    double[] s = inventory.sample();
    Net.Response r = Net.post(Net.url(baseUrl, "/api/agent/heartbeat"),
        MiniJson.obj("cpu", s[0], "ram", s[1]), token);
    if (r.status == 401) {
      // The server no longer knows this token: register again on the next round.
      store.remove("token");
      token = null;
      throw new IOException(r.error());
    }
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    Map<String, Object> m = MiniJson.parseObject(r.body);
    HostState.online = true;
    HostState.code = MiniJson.str(m, "code");
    HostState.codeExpiresAt = ((Number) m.get("codeExpiresAt")).longValue();
    Set<String> listed = new HashSet<>();
    Object reqs = m.get("requests");
    for (Object o : reqs instanceof List ? (List<Object>) reqs : new ArrayList<>()) {
      Map<String, Object> q = (Map<String, Object>) o;
      String id = MiniJson.str(q, "sessionId");
      listed.add(id);
      if (!answered.contains(id) && findPending(id) == null) {
        HostState.pending.add(new HostState.Request(id, MiniJson.str(q, "viewer"),
            MiniJson.str(q, "ip")));
      }
    }
    // Requests the viewer withdrew or that timed out leave the screen.
    HostState.pending.removeIf(q -> !listed.contains(q.sessionId));
  }

  private static HostState.Request findPending(String sessionId) {
    for (HostState.Request q : HostState.pending) {
      if (q.sessionId.equals(sessionId)) {
        return q;
      }
    }
    return null;
  }

  /** Accepts or refuses a viewer's request; on accept the session starts on its own thread. */
  public void answer(HostState.Request q, boolean accept) throws IOException {
    answered.add(q.sessionId);
    HostState.pending.remove(q);
    HostState.changed();
    Net.Response r = Net.post(Net.url(baseUrl, "/api/agent/answer"),
        MiniJson.obj("sessionId", q.sessionId, "accept", accept), token);
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    if (!accept) {
      return;
    }
    String relay = MiniJson.str(MiniJson.parseObject(r.body), "relay");
    Thread t = new Thread(() -> runSession(q, relay), "host-session");
    t.setDaemon(true);
    t.start();
  }

  private void runSession(HostState.Request q, String relay) {
    HostState.Session entry = new HostState.Session(q.sessionId, q.viewer);
    try {
      HostSession s = sessions.apply(new WsClient(relay));
      live.put(q.sessionId, s);
      HostState.sessions.add(entry);
      HostState.changed();
      s.run();
    } catch (IOException | RuntimeException e) {
      HostState.alert = "A sessão terminou com erro: " + e.getMessage();
    } finally {
      live.remove(q.sessionId);
      HostState.sessions.remove(entry);
      HostState.changed();
    }
  }

  /** Ends an active session at the owner's request. */
  public void end(String sessionId) {
    HostSession s = live.get(sessionId);
    if (s != null) {
      s.close();
    }
  }

  /**
   * Links this phone to the account of the access token with a link token, checks that the
   * account now lists it and keeps the account label.
   */
  public String linkAccount(String accessToken) throws IOException {
    String linkToken = AccountLinker.requestLinkToken(baseUrl, accessToken);
    Net.Response r = Net.post(Net.url(baseUrl, "/api/agent/link"),
        MiniJson.obj("linkToken", linkToken), token);
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    if (!AccountLinker.isLinked(baseUrl, accessToken, HostState.publicId)) {
      throw new IOException("O servidor não confirmou o vínculo.");
    }
    String label = AccountLinker.accountLabel(baseUrl, accessToken);
    store.put("linkedAccount", label);
    HostState.linkedAccount = label;
    HostState.changed();
    return label;
  }
}
