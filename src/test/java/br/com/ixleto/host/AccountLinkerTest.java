/*
 * Runs AccountLinker's login, second-factor check, link-token request, linked-device lookup and
 * account-label calls against an in-process HttpServer on a free loopback port, where each path
 * gives a fixed status and body. One test follows the success path. The other checks that error
 * bodies and statuses reach the caller as messages, either in the Login's error or as an
 * IOException.
 */
package br.com.ixleto.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The linking job through AccountLinker against a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AccountLinkerTest {
  private HttpServer server;
  private String base;

  /**
   * Registers a fixed reply for a path. Any path under /api/account gets an error body instead,
   * still with the given status, unless the request carries the bearer token acc. So the account
   * calls pass only if AccountLinker sends the token returned by the verification step.
   */
  private void route(String path, int status, String body) {
    server.createContext(path, ex -> {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      byte[] b = (path.startsWith("/api/account") && !"Bearer acc".equals(auth)
          ? "{\"error\":\"sem token\"}" : body).getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
  }

  @Before public void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back into base. The trailing slash in
    // base is removed by Net.url when paths are joined.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After public void stop() {
    server.stop(0);
  }

  @Test public void loginMfaLinkAndLabel() throws Exception {
    route("/api/auth/login", 200, "{\"mfaRequired\":true,\"mfaToken\":\"m1\"}");
    route("/api/auth/mfa/verify", 200, "{\"accessToken\":\"acc\"}");
    route("/api/account/link-token", 200, "{\"token\":\"lt\"}");
    // The device id arrives as the JSON double 123456789.0. isLinked must still match the long
    // 123456789 and must not match 5.
    route("/api/account/devices", 200, "[{\"publicId\":123456789.0}]");
    route("/api/account", 200, "{\"name\":\"Ana\"}");
    AccountLinker.Login l = AccountLinker.login(base, "a@b.c", "pw");
    assertTrue(l.mfaRequired);
    assertEquals("m1", l.mfaToken);
    AccountLinker.Login v = AccountLinker.verifyMfa(base, l.mfaToken, "123456");
    assertNull(v.error);
    assertEquals("lt", AccountLinker.requestLinkToken(base, v.accessToken));
    assertTrue(AccountLinker.isLinked(base, v.accessToken, 123456789L));
    assertFalse(AccountLinker.isLinked(base, v.accessToken, 5L));
    assertEquals("Ana", AccountLinker.accountLabel(base, v.accessToken));
  }

  @Test public void errorsShowTheirMessages() throws Exception {
    route("/api/auth/login", 401, "{\"error\":\"Senha incorreta.\"}");
    // The 429 body has no error field, so the expected text must come from AccountLinker itself
    // rather than from the server.
    route("/api/auth/mfa/verify", 429, "{}");
    // A non-JSON body makes Net.Response.error fall back to its HTTP-status message.
    // requestLinkToken is expected to throw that message as an IOException.
    route("/api/account/link-token", 500, "nada");
    assertEquals("Senha incorreta.", AccountLinker.login(base, "a@b.c", "x").error);
    assertEquals("Muitas tentativas. Aguarde um pouco e tente de novo.",
        AccountLinker.verifyMfa(base, "m", "1").error);
    try {
      AccountLinker.requestLinkToken(base, "acc");
      throw new AssertionError("no IOException");
    } catch (java.io.IOException e) {
      assertEquals("Erro do servidor (HTTP 500).", e.getMessage());
    }
  }
}
