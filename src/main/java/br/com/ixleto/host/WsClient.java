/*
 * A blocking WebSocket client over Java-WebSocket: the library's callbacks queue each incoming
 * frame, receive() takes them in order and returns null once the connection has closed.
 */
package br.com.ixleto.host;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Conexão WebSocket com o relay da sessão. */
public final class WsClient {

  /** Um quadro recebido: texto ou binário. */
  public static final class Message {
    public final boolean text;
    public final byte[] data;

    Message(boolean text, byte[] data) {
      this.text = text;
      this.data = data;
    }
  }

  private static final Message END = new Message(false, null);

  private final BlockingQueue<Message> in = new LinkedBlockingQueue<>();
  private final WebSocketClient client;

  public WsClient(String url) throws IOException {
    client = new WebSocketClient(URI.create(url)) {
      @Override public void onOpen(ServerHandshake h) {}

      @Override public void onMessage(String s) {
        in.add(new Message(true, s.getBytes(StandardCharsets.UTF_8)));
      }

      @Override public void onMessage(ByteBuffer b) {
        byte[] d = new byte[b.remaining()];
        b.get(d);
        in.add(new Message(false, d));
      }

      @Override public void onClose(int code, String reason, boolean remote) {
        in.add(END);
      }

      @Override public void onError(Exception e) {}
    };
    try {
      if (!client.connectBlocking(10, TimeUnit.SECONDS)) {
        throw new IOException("Não foi possível conectar ao relay.");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Conexão interrompida.");
    }
  }

  /** The next frame, or null once the connection is closed. */
  public Message receive() {
    try {
      Message m = in.take();
      if (m == END) {
        in.add(END);
        return null;
      }
      return m;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  public void sendBinary(byte[] data) throws IOException {
    try {
      client.send(data);
    } catch (WebsocketNotConnectedException e) {
      throw new IOException("Conexão encerrada.");
    }
  }

  public void close() {
    client.close();
  }
}
