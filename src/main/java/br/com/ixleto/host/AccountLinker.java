/*
 * Talks to the account server over HTTP through Net and MiniJson to log in, answer a code
 * challenge, get a link token and look up this device and the account. login and verifyMfa share
 * parseLogin, which turns any response, failure included, into a Login value with an error string
 * instead of throwing. The other calls throw IOException with the server's error text on a non-OK
 * status and expect the accessToken obtained from a successful Login.
 */
package br.com.ixleto.host;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Autenticação e vínculo do celular à conta. */
public final class AccountLinker {

  private AccountLinker() {}

  /** Resultado do /api/auth/login: ou conta direto, ou desafio de código. */
  public static final class Login {
    /**
     * error is set on a non-OK status or when the body carries neither an MFA challenge nor an
     * access token, so callers can check it first.
     */
    public boolean mfaRequired;
    public String mfaToken;     // quando mfaRequired
    public String accessToken;  // quando entra direto
    public String error;
  }

  public static Login login(String baseUrl, String email, String password) throws IOException {
    Net.Response r = Net.post(Net.url(baseUrl, "/api/auth/login"),
        MiniJson.obj("email", email, "password", password), null);
    return parseLogin(r);
  }

  public static Login verifyMfa(String baseUrl, String mfaToken, String code) throws IOException {
    Net.Response r = Net.post(Net.url(baseUrl, "/api/auth/mfa/verify"),
        MiniJson.obj("mfaToken", mfaToken, "code", code), null);
    return parseLogin(r);
  }

  private static Login parseLogin(Net.Response r) {
    Login out = new Login();
    if (!r.ok()) {
      // Status 429 gets a fixed message; every other failure uses the text from r.error().
      out.error = r.status == 429
          ? "Muitas tentativas. Aguarde um pouco e tente de novo."
          : r.error();
      return out;
    }
    Map<String, Object> m = MiniJson.parseObject(r.body);
    out.mfaRequired = MiniJson.bool(m, "mfaRequired");
    out.mfaToken = MiniJson.str(m, "mfaToken");
    out.accessToken = MiniJson.str(m, "accessToken");
    // A success body with mfaRequired false and no accessToken is reported as an error rather than
    // as a login.
    if (!out.mfaRequired && out.accessToken == null) {
      out.error = "Resposta inesperada do servidor.";
    }
    return out;
  }

  /** Token de vínculo, criado com o accessToken da conta. */
  public static String requestLinkToken(String baseUrl, String accessToken) throws IOException {
    // POST with an empty body, authenticated only by the account access token.
    Net.Response r = Net.post(Net.url(baseUrl, "/api/account/link-token"), null, accessToken);
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    String t = MiniJson.str(MiniJson.parseObject(r.body), "token");
    if (t == null) {
      throw new IOException("Resposta inesperada do servidor.");
    }
    return t;
  }

  /** Este aparelho já está na conta? */
  @SuppressWarnings("unchecked")
  public static boolean isLinked(String baseUrl, String accessToken, long publicId) throws IOException {
    Net.Response r = Net.get(Net.url(baseUrl, "/api/account/devices"), accessToken);
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    Object parsed = MiniJson.parse(r.body);
    // Any body other than a JSON array counts as not linked.
    if (!(parsed instanceof List)) {
      return false;
    }
    for (Object o : (List<Object>) parsed) {
      // publicId is read through Number, so integer and floating JSON values compare the same as a
      // long.
      if (o instanceof Map && ((Number) ((Map<String, Object>) o).get("publicId")).longValue() == publicId) {
        return true;
      }
    }
    return false;
  }

  /** Nome amigável da conta (e-mail ou nome). */
  public static String accountLabel(String baseUrl, String accessToken) throws IOException {
    Net.Response r = Net.get(Net.url(baseUrl, "/api/account"), accessToken);
    if (!r.ok()) {
      throw new IOException(r.error());
    }
    Map<String, Object> m = MiniJson.parseObject(r.body);
    String email = MiniJson.str(m, "email");
    // Prefers the email and falls back to the name; returns null when both are absent.
    return email != null ? email : MiniJson.str(m, "name");
  }
}
