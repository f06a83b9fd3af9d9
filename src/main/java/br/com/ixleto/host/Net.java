/*
 * Plain HttpURLConnection calls for the server's JSON API: a POST with an optional JSON body and a
 * GET, each with an optional bearer token. A failed connection throws IOException; any HTTP status
 * comes back as a Response.
 */
package br.com.ixleto.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP mínimo para a API do servidor. */
public final class Net {

  private Net() {}

  public static final class Response {
    public final int status;
    public final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }

    public boolean ok() {
      return status >= 200 && status < 300;
    }

    /** The server's error text from the JSON body, else a plain message with the status. */
    public String error() {
      try {
        String e = MiniJson.str(MiniJson.parseObject(body), "error");
        if (e != null) {
          return e;
        }
      } catch (RuntimeException ignored) {
      }
      return "Erro do servidor (HTTP " + status + ").";
    }
  }

  public static String url(String baseUrl, String path) {
    return baseUrl.replaceAll("/+$", "") + path;
  }

  public static Response post(String url, String json, String bearer) throws IOException {
    return call("POST", url, json, bearer);
  }

  public static Response get(String url, String bearer) throws IOException {
    return call("GET", url, null, bearer);
  }

  private static Response call(String method, String url, String json, String bearer)
      throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(10_000);
      c.setReadTimeout(15_000);
      c.setRequestMethod(method);
      if (bearer != null) {
        c.setRequestProperty("Authorization", "Bearer " + bearer);
      }
      if ("POST".equals(method)) {
        byte[] b = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) {
          o.write(b);
        }
      }
      int status = c.getResponseCode();
      InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream i = in) {
          byte[] buf = new byte[8192];
          for (int n; (n = i.read(buf)) > 0; ) {
            out.write(buf, 0, n);
          }
        }
      }
      return new Response(status, out.toString("UTF-8"));
    } finally {
      c.disconnect();
    }
  }
}
