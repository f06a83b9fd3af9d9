/*
 * Stand-in for the TelaMove viewer: asks the server for a session with a phone's ID and access
 * code, waits for the owner's answer, then joins the relay. It puts the received tiles together
 * into the screen image, prints the host's notices and sends the input commands read from
 * standard input, one per line:
 *   move FX FY | down [B] | up [B] | click [B] | wheel DELTA [h] | key CODE | text TEXT |
 *   clip TEXT | action N | quality N | monitor N | ping | file | chat | wait MS | save | quit
 */
package telamove.stub;

import br.com.ixleto.host.MiniJson;
import br.com.ixleto.host.Net;
import br.com.ixleto.host.Protocol;
import br.com.ixleto.host.WsClient;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

/** Visualizador substituto. */
public final class Viewer {

  private BufferedImage screen;
  private int tiles;

  /** java telamove.stub.Viewer URL_DO_SERVIDOR ID CODIGO SAIDA.png */
  public static void main(String[] args) throws Exception {
    String base = args[0];
    Net.Response r = Net.post(Net.url(base, "/api/viewer/connect"), MiniJson.obj(
        "publicId", args[1].replace(" ", ""), "code", args[2].replace(" ", ""),
        "viewer", "Visualizador"), null);
    if (!r.ok()) {
      System.out.println("Erro: " + r.error());
      return;
    }
    String sessionId = MiniJson.str(MiniJson.parseObject(r.body), "sessionId");
    System.out.println("Aguardando o dono do celular aceitar...");
    Map<String, Object> st;
    do {
      Thread.sleep(500);
      st = MiniJson.parseObject(Net.post(Net.url(base, "/api/viewer/status"),
          MiniJson.obj("sessionId", sessionId), null).body);
    } while ("pending".equals(MiniJson.str(st, "state")));
    if (!"accepted".equals(MiniJson.str(st, "state"))) {
      System.out.println("Pedido recusado.");
      return;
    }
    new Viewer().run(new WsClient(MiniJson.str(st, "relay")), new File(args[3]));
  }

  private void run(WsClient ws, File out) throws Exception {
    System.out.println("Conectado.");
    Thread reader = new Thread(() -> {
      for (WsClient.Message m; (m = ws.receive()) != null; ) {
        try {
          receive(m.data);
        } catch (IOException | RuntimeException e) {
          System.out.println("Mensagem inválida: " + e);
        }
      }
      System.out.println("Sessão encerrada.");
    });
    reader.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
      String[] a = line.trim().split(" ", 2);
      String arg = a.length > 1 ? a[1] : "";
      String[] n = arg.split(" ");
      int button = n[0].matches("-?\\d+") ? Integer.parseInt(n[0]) : 0;
      switch (a[0]) {
        case "move" -> ws.sendBinary(ByteBuffer.allocate(9).put((byte) 16)
            .putFloat(Float.parseFloat(n[0])).putFloat(Float.parseFloat(n[1])).array());
        case "down", "up" -> ws.sendBinary(new byte[] {17, (byte) button,
            (byte) (a[0].equals("down") ? 1 : 0)});
        case "click" -> {
          ws.sendBinary(new byte[] {17, (byte) button, 1});
          ws.sendBinary(new byte[] {17, (byte) button, 0});
        }
        case "wheel" -> ws.sendBinary(ByteBuffer.allocate(4).put((byte) 18)
            .putShort(Short.parseShort(n[0])).put((byte) (n.length > 1 ? 1 : 0)).array());
        case "key" -> {
          ws.sendBinary(ByteBuffer.allocate(5).put((byte) 19).putShort((short) button)
              .put((byte) 0).put((byte) 1).array());
          ws.sendBinary(ByteBuffer.allocate(5).put((byte) 19).putShort((short) button)
              .put((byte) 0).put((byte) 0).array());
        }
        case "text" -> ws.sendBinary(Protocol.text(20, arg));
        case "clip" -> ws.sendBinary(Protocol.text(32, arg));
        case "action" -> ws.sendBinary(new byte[] {113, (byte) button});
        case "quality" -> ws.sendBinary(new byte[] {48, (byte) button});
        case "monitor" -> ws.sendBinary(new byte[] {49, (byte) button});
        case "ping" -> ws.sendBinary(ByteBuffer.allocate(9).put((byte) 64)
            .putLong(System.nanoTime()).array());
        case "file" -> ws.sendBinary(new byte[] {96});
        case "chat" -> ws.sendBinary(Protocol.text(112, "oi"));
        case "wait" -> Thread.sleep(button);
        case "save" -> save(out);
        default -> System.out.println("Comando desconhecido: " + line);
      }
    }
    save(out);
    ws.close();
    reader.join(5000);
  }

  private synchronized void save(File out) throws IOException {
    if (screen != null) {
      ImageIO.write(screen, "png", out);
      System.out.println("Tela salva em " + out + " (" + tiles + " tiles recebidos)");
    }
  }

  private synchronized void receive(byte[] m) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(m);
    int type = b.get() & 0xFF;
    switch (type) {
      case 1 -> System.out.println("Monitores: " + b.get() + ", " + b.getShort() + "x" + b.getShort());
      case 2 -> {
        int sw = b.getShort() & 0xFFFF;
        int sh = b.getShort() & 0xFFFF;
        screen = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        System.out.println("Tela " + sw + "x" + sh + " (entregue " + (b.getShort() & 0xFFFF) + "x"
            + (b.getShort() & 0xFFFF) + ", qualidade " + b.get() + ", geração " + b.get() + ")");
      }
      case 3 -> System.out.println("Host: plataforma " + b.get());
      case 4 -> {
        b.get();
        int count = b.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
          int x = b.getShort() & 0xFFFF;
          int y = b.getShort() & 0xFFFF;
          b.getInt();
          b.get();
          byte[] data = new byte[b.getInt()];
          b.get(data);
          BufferedImage t = ImageIO.read(new ByteArrayInputStream(data));
          if (screen != null && t != null) {
            screen.getGraphics().drawImage(t, x, y, null);
            tiles++;
          }
        }
      }
      case 65 -> System.out.println("Pong");
      case 80 -> System.out.println("Aviso: " + new String(m, 1, m.length - 1, StandardCharsets.UTF_8));
      default -> System.out.println("Mensagem do tipo " + type);
    }
  }
}
