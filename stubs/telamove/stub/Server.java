/*
 * Stand-in for the TelaMove server, for running and testing the phone host on this machine. It
 * keeps accounts (e-mail and password given on the command line; the login code that the real
 * server e-mails is printed on this console), registered devices with their rotating access
 * codes, viewers' requests and the relay that joins the host's and the viewer's WebSockets. HTTP
 * runs on the given port and the relay on the next one. Only the calls that the host and the
 * viewer make exist.
 */
package telamove.stub;

import br.com.ixleto.host.MiniJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Servidor substituto: contas, aparelhos, códigos, pedidos e relay. */
public final class Server {

  static final long CODE_TTL_MS = 10 * 60_000;
  static final int MAX_FAILURES = 5;

  static final class Device {
    long publicId;
    String token, name, code, account;
    long codeExpiresAt;
    double cpu, ram;
  }

  static final class Request {
    String sessionId, viewer, ip, state = "pending";
    Device device;
    WebSocket host, viewerSocket;
    final List<byte[]> toHost = new ArrayList<>(), toViewer = new ArrayList<>();
  }

  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> passwords = new ConcurrentHashMap<>();
  private final Map<String, Integer> failures = new ConcurrentHashMap<>();
  private final Map<String, String[]> mfa = new ConcurrentHashMap<>(); // token → {email, code}
  private final Map<String, String> access = new ConcurrentHashMap<>(); // token → email
  private final Map<String, String> linkTokens = new ConcurrentHashMap<>(); // token → email
  private final Map<String, Device> byKey = new ConcurrentHashMap<>();
  private final Map<String, Device> byToken = new ConcurrentHashMap<>();
  private final Map<String, Request> requests = new ConcurrentHashMap<>();
  private final HttpServer http;
  private final WebSocketServer relay;

  public Server(int port, String... accounts) throws IOException {
    for (String a : accounts) {
      int i = a.indexOf(':');
      passwords.put(a.substring(0, i), a.substring(i + 1));
    }
    http = HttpServer.create(new InetSocketAddress(port), 0);
    http.createContext("/", this::serve);
    relay = new Relay(new InetSocketAddress(http.getAddress().getPort() + 1));
    relay.setReuseAddr(true);
  }

  public Server start() throws InterruptedException {
    http.start();
    relay.start();
    return this;
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() throws InterruptedException {
    http.stop(0);
    relay.stop(1000);
  }

  /** java telamove.stub.Server PORT EMAIL:SENHA... */
  public static void main(String[] args) throws Exception {
    String[] accounts = java.util.Arrays.copyOfRange(args, 1, args.length);
    Server s = new Server(Integer.parseInt(args[0]), accounts).start();
    System.out.println("Servidor em http://localhost:" + s.port() + "/ (relay na porta "
        + (s.port() + 1) + ")");
  }

  private String random(int digits) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < digits; i++) {
      b.append(random.nextInt(10));
    }
    return b.toString();
  }

  private void serve(HttpExchange ex) throws IOException {
    Object out;
    int status = 200;
    try {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, Object> in = body.isEmpty() ? Map.of() : MiniJson.parseObject(body);
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
      out = route(ex, ex.getRequestURI().getPath(), in, bearer);
    } catch (Failure f) {
      status = f.status;
      out = Map.of("error", f.getMessage());
    } catch (RuntimeException e) {
      status = 400;
      out = Map.of("error", "Pedido inválido.");
    }
    byte[] b = (out instanceof List ? new org.json.JSONArray((List<?>) out).toString()
        : new org.json.JSONObject((Map<?, ?>) out).toString())
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  static final class Failure extends RuntimeException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private Object route(HttpExchange ex, String path, Map<String, Object> in, String bearer) {
    switch (path) {
      case "/api/auth/login": {
        String email = MiniJson.str(in, "email");
        limit(email);
        if (email == null || !String.valueOf(in.get("password")).equals(passwords.get(email))) {
          fail(email);
          throw new Failure(401, "E-mail ou senha incorretos.");
        }
        String token = random(24);
        String code = random(6);
        mfa.put(token, new String[] {email, code});
        System.out.println("[e-mail para " + email + "] Seu código de acesso: " + code);
        return Map.of("mfaRequired", true, "mfaToken", token);
      }
      case "/api/auth/mfa/verify": {
        String[] m = mfa.get(String.valueOf(in.get("mfaToken")));
        if (m == null) {
          throw new Failure(401, "Sessão de login expirada. Entre de novo.");
        }
        limit(m[0]);
        if (!m[1].equals(in.get("code"))) {
          fail(m[0]);
          throw new Failure(401, "Código incorreto.");
        }
        mfa.remove(String.valueOf(in.get("mfaToken")));
        failures.remove(m[0]);
        String token = random(24);
        access.put(token, m[0]);
        return Map.of("accessToken", token);
      }
      case "/api/account/link-token": {
        String token = random(24);
        linkTokens.put(token, account(bearer));
        return Map.of("token", token);
      }
      case "/api/account/devices": {
        String email = account(bearer);
        List<Object> list = new ArrayList<>();
        for (Device d : byKey.values()) {
          if (email.equals(d.account)) {
            list.add(Map.of("publicId", d.publicId, "name", d.name));
          }
        }
        return list;
      }
      case "/api/account":
        return Map.of("email", account(bearer));
      case "/api/agent/register": {
        String key = MiniJson.str(in, "hardwareKey");
        if (key == null) {
          throw new Failure(400, "Aparelho sem identificação.");
        }
        Device d = byKey.computeIfAbsent(key, k -> {
          Device n = new Device();
          n.publicId = 100_000_000L + random.nextInt(900_000_000);
          return n;
        });
        d.name = String.valueOf(((Map<?, ?>) in.get("inventory")).get("hostname"));
        if (d.token != null) {
          byToken.remove(d.token);
        }
        d.token = random(32);
        byToken.put(d.token, d);
        return Map.of("publicId", d.publicId, "token", d.token);
      }
      case "/api/agent/heartbeat": {
        Device d = device(bearer);
        d.cpu = ((Number) in.get("cpu")).doubleValue();
        d.ram = ((Number) in.get("ram")).doubleValue();
        if (System.currentTimeMillis() >= d.codeExpiresAt) {
          d.code = random(8);
          d.codeExpiresAt = System.currentTimeMillis() + CODE_TTL_MS;
        }
        List<Object> list = new ArrayList<>();
        for (Request r : requests.values()) {
          if (r.device == d && r.state.equals("pending")) {
            list.add(Map.of("sessionId", r.sessionId, "viewer", r.viewer, "ip", r.ip));
          }
        }
        return Map.of("code", d.code, "codeExpiresAt", d.codeExpiresAt, "requests", list);
      }
      case "/api/agent/answer": {
        Device d = device(bearer);
        Request r = requests.get(String.valueOf(in.get("sessionId")));
        if (r == null || r.device != d || !r.state.equals("pending")) {
          throw new Failure(404, "Pedido não encontrado.");
        }
        r.state = Boolean.TRUE.equals(in.get("accept")) ? "accepted" : "rejected";
        return Map.of("relay", relayUrl(ex, r, "host"));
      }
      case "/api/agent/link": {
        Device d = device(bearer);
        String email = linkTokens.remove(String.valueOf(in.get("linkToken")));
        if (email == null) {
          throw new Failure(400, "Token de vínculo inválido.");
        }
        d.account = email;
        return Map.of("account", email);
      }
      case "/api/viewer/connect": {
        Device d = null;
        for (Device c : byKey.values()) {
          if (String.valueOf(c.publicId).equals(String.valueOf(in.get("publicId")))) {
            d = c;
          }
        }
        if (d == null || d.code == null) {
          throw new Failure(404, "Aparelho não encontrado.");
        }
        if (!d.code.equals(in.get("code")) || System.currentTimeMillis() >= d.codeExpiresAt) {
          throw new Failure(403, "Código de acesso incorreto.");
        }
        Request r = new Request();
        r.sessionId = random(16);
        r.viewer = String.valueOf(in.get("viewer"));
        r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        r.device = d;
        requests.put(r.sessionId, r);
        return Map.of("sessionId", r.sessionId);
      }
      case "/api/viewer/status": {
        Request r = requests.get(String.valueOf(in.get("sessionId")));
        if (r == null) {
          throw new Failure(404, "Pedido não encontrado.");
        }
        return r.state.equals("accepted")
            ? Map.of("state", r.state, "relay", relayUrl(ex, r, "viewer"))
            : Map.of("state", r.state);
      }
      default:
        throw new Failure(404, "Não encontrado.");
    }
  }

  /** The relay on the host name that the caller used, so no address is fixed. */
  private String relayUrl(HttpExchange ex, Request r, String role) {
    String host = ex.getRequestHeaders().getFirst("Host");
    host = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
    return "ws://" + host + ":" + (port() + 1) + "/relay/" + r.sessionId + "?role=" + role;
  }

  private void limit(String email) {
    if (email != null && failures.getOrDefault(email, 0) >= MAX_FAILURES) {
      throw new Failure(429, "Muitas tentativas.");
    }
  }

  private void fail(String email) {
    if (email != null) {
      failures.merge(email, 1, Integer::sum);
    }
  }

  private String account(String bearer) {
    String email = bearer == null ? null : access.get(bearer);
    if (email == null) {
      throw new Failure(401, "Entre na conta de novo.");
    }
    return email;
  }

  private Device device(String bearer) {
    Device d = bearer == null ? null : byToken.get(bearer);
    if (d == null) {
      throw new Failure(401, "Aparelho não registrado.");
    }
    return d;
  }

  /** Joins the host's and the viewer's sockets of an accepted request, queueing for the later one. */
  private final class Relay extends WebSocketServer {
    Relay(InetSocketAddress address) {
      super(address);
    }

    private Request request(WebSocket ws) {
      return ws.getAttachment();
    }

    @Override public void onOpen(WebSocket ws, ClientHandshake h) {
      String d = h.getResourceDescriptor();
      Request r = requests.get(d.substring(d.lastIndexOf('/') + 1, d.indexOf('?')));
      if (r == null || !r.state.equals("accepted")) {
        ws.close();
        return;
      }
      ws.setAttachment(r);
      synchronized (r) {
        boolean host = d.endsWith("role=host");
        if (host) {
          r.host = ws;
        } else {
          r.viewerSocket = ws;
        }
        for (byte[] m : host ? r.toHost : r.toViewer) {
          ws.send(m);
        }
        (host ? r.toHost : r.toViewer).clear();
      }
    }

    @Override public void onMessage(WebSocket ws, String s) {}

    @Override public void onMessage(WebSocket ws, ByteBuffer b) {
      Request r = request(ws);
      byte[] m = new byte[b.remaining()];
      b.get(m);
      synchronized (r) {
        WebSocket peer = ws == r.host ? r.viewerSocket : r.host;
        if (peer != null) {
          peer.send(m);
        } else {
          (ws == r.host ? r.toViewer : r.toHost).add(m);
        }
      }
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
      Request r = request(ws);
      if (r != null) {
        synchronized (r) {
          r.state = "ended";
          WebSocket peer = ws == r.host ? r.viewerSocket : r.host;
          if (peer != null) {
            peer.close();
          }
        }
      }
    }

    @Override public void onError(WebSocket ws, Exception e) {}

    @Override public void onStart() {}
  }
}
