/*
 * Encodes and decodes the binary session messages exchanged with the viewer. Each message starts
 * with a one-byte type; numbers that follow are big-endian. Decoders throw
 * IllegalArgumentException on a message too short for its type, so the session drops just that
 * message.
 */
package br.com.ixleto.host;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Mensagens binárias da sessão entre o celular e o visualizador. */
public final class Protocol {

  private Protocol() {}

  // host → viewer
  public static final int MONITORS = 1;
  public static final int SCREEN_INFO = 2;
  public static final int HOST_INFO = 3;
  public static final int TILES = 4;
  public static final int PONG = 65;
  // viewer → host: 96..99 belong to file transfer
  public static final int FILE_FIRST = 96;
  public static final int FILE_LAST = 99;

  public static final int FORMAT_JPEG = 0;
  public static final int FORMAT_PNG = 1;

  /** Um retângulo da tela já comprimido. */
  public static final class Tile {
    public final int x, y, w, h, format;
    public final byte[] data;

    public Tile(int x, int y, int w, int h, int format, byte[] data) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.format = format;
      this.data = data;
    }
  }

  public static int type(byte[] m) {
    return body(m, 0).get() & 0xFF;
  }

  public static boolean isFileMessage(int type) {
    return type >= FILE_FIRST && type <= FILE_LAST;
  }

  public static int setQuality(byte[] m) {
    return body(m, 1).get() & 0xFF;
  }

  public static int selectMonitor(byte[] m) {
    return body(m, 1).get() & 0xFF;
  }

  /** {fx, fy}, frações da tela de 0 a 1. */
  public static float[] mouseMove(byte[] m) {
    ByteBuffer b = body(m, 8);
    return new float[] {b.getFloat(), b.getFloat()};
  }

  /** {botão, pressionado}. */
  public static int[] mouseButton(byte[] m) {
    ByteBuffer b = body(m, 2);
    return new int[] {b.get() & 0xFF, b.get()};
  }

  /** {delta, horizontal}. */
  public static int[] wheel(byte[] m) {
    ByteBuffer b = body(m, 3);
    return new int[] {b.getShort(), b.get()};
  }

  /** {tecla virtual, modificadores, pressionada}. */
  public static int[] key(byte[] m) {
    ByteBuffer b = body(m, 4);
    return new int[] {b.getShort() & 0xFFFF, b.get() & 0xFF, b.get()};
  }

  public static String decodeText(byte[] m) {
    body(m, 0);
    return new String(m, 1, m.length - 1, StandardCharsets.UTF_8);
  }

  public static int remoteAction(byte[] m) {
    return body(m, 1).get() & 0xFF;
  }

  public static boolean isPing(byte[] m) {
    return type(m) == 64;
  }

  /** Devolve o conteúdo do ping com o tipo de pong. */
  public static byte[] pong(byte[] ping) {
    byte[] out = ping.clone();
    out[0] = (byte) PONG;
    return out;
  }

  public static byte[] text(int type, String s) {
    byte[] t = s.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(1 + t.length).put((byte) type).put(t).array();
  }

  /** Uma única tela virtual do tamanho entregue. */
  public static byte[] monitorsSingle(int w, int h) {
    return ByteBuffer.allocate(6).put((byte) MONITORS).put((byte) 1)
        .putShort((short) w).putShort((short) h).array();
  }

  public static byte[] screenInfo(int sw, int sh, int dw, int dh, int quality, int generation) {
    return ByteBuffer.allocate(11).put((byte) SCREEN_INFO)
        .putShort((short) sw).putShort((short) sh).putShort((short) dw).putShort((short) dh)
        .put((byte) quality).put((byte) generation).array();
  }

  public static byte[] hostInfo(int platform) {
    return new byte[] {(byte) HOST_INFO, (byte) platform};
  }

  public static byte[] tiles(List<Tile> tiles, int generation) {
    int size = 4;
    for (Tile t : tiles) {
      size += 13 + t.data.length;
    }
    ByteBuffer b = ByteBuffer.allocate(size).put((byte) TILES).put((byte) generation)
        .putShort((short) tiles.size());
    for (Tile t : tiles) {
      b.putShort((short) t.x).putShort((short) t.y).putShort((short) t.w).putShort((short) t.h)
          .put((byte) t.format).putInt(t.data.length).put(t.data);
    }
    return b.array();
  }

  /** The message past its type byte, after checking it holds at least n more bytes. */
  private static ByteBuffer body(byte[] m, int n) {
    if (m == null || m.length < 1 + n) {
      throw new IllegalArgumentException("mensagem curta");
    }
    return ByteBuffer.wrap(m, n == 0 ? 0 : 1, m.length - (n == 0 ? 0 : 1));
  }
}
