/*
 * Build step after aapt. Debian's aapt always gives the attr type id 1 and numbers the other types
 * in the order it meets them, so its ids differ from those of src/main/java/br/com/ixleto/app/R.java.
 * This renumbers the types of the resource APK: the types named on the command line take ids 1, 2,
 * ... in that order, the others follow. The type names, the type chunks and every reference to an
 * app resource in resources.arsc and in the compiled XML files are changed to match.
 * Usage: java ResourceTypeIds.java app.ap_ mipmap string style xml
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResourceTypeIds {
  private static final int[] newTypeId = new int[256];

  public static void main(String[] args) throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<>();
    Map<String, Integer> methods = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        files.put(e.getName(), in.readAllBytes());
        methods.put(e.getName(), e.getMethod());
      }
    }
    renumberTable(buffer(files.get("resources.arsc")), Arrays.asList(args).subList(1, args.length));
    for (Map.Entry<String, byte[]> f : files.entrySet()) {
      if (f.getKey().endsWith(".xml")) {
        renumberXml(buffer(f.getValue()));
      }
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[0]))) {
      for (Map.Entry<String, byte[]> f : files.entrySet()) {
        ZipEntry e = new ZipEntry(f.getKey());
        if (methods.get(f.getKey()) == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(f.getValue());
          e.setMethod(ZipEntry.STORED);
          e.setSize(f.getValue().length);
          e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(f.getValue());
      }
    }
  }

  private static ByteBuffer buffer(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static void renumberTable(ByteBuffer b, List<String> order) {
    for (int p = b.getShort(2); p < b.getInt(4); p += b.getInt(p + 4)) {
      if (b.getShort(p) != 0x0200) {
        continue;
      }
      // The package's type name pool: its offsets are reordered so that name i is type i + 1.
      int pool = p + b.getInt(p + 268);
      int count = b.getInt(pool + 8);
      int offsets = pool + b.getShort(pool + 2);
      int[] old = new int[count];
      List<String> names = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        old[i] = b.getInt(offsets + 4 * i);
        names.add(poolString(b, pool, old[i]));
      }
      List<String> renumbered = new ArrayList<>(order);
      for (String name : names) {
        if (!renumbered.contains(name)) {
          renumbered.add(name);
        }
      }
      for (int i = 0; i < count; i++) {
        int was = names.indexOf(renumbered.get(i));
        newTypeId[was + 1] = i + 1;
        b.putInt(offsets + 4 * i, old[was]);
      }
      for (int c = p + b.getShort(p + 2); c < p + b.getInt(p + 4); c += b.getInt(c + 4)) {
        if (b.getShort(c) == 0x0202 || b.getShort(c) == 0x0201) {
          b.put(c + 8, (byte) newTypeId[b.get(c + 8) & 0xff]);
        }
        if (b.getShort(c) == 0x0201) {
          renumberEntries(b, c);
        }
      }
    }
  }

  private static void renumberEntries(ByteBuffer b, int type) {
    int entries = type + b.getInt(type + 16);
    for (int i = 0; i < b.getInt(type + 12); i++) {
      int offset = b.getInt(type + b.getShort(type + 2) + 4 * i);
      if (offset == -1) {
        continue;
      }
      int e = entries + offset;
      int size = b.getShort(e);
      if ((b.getShort(e + 2) & 1) == 0) {
        renumberValue(b, e + size);
        continue;
      }
      renumberId(b, e + 8);
      for (int m = 0; m < b.getInt(e + 12); m++) {
        renumberId(b, e + size + 12 * m);
        renumberValue(b, e + size + 12 * m + 4);
      }
    }
  }

  private static void renumberXml(ByteBuffer b) {
    for (int c = b.getShort(2); c < b.getInt(4); c += b.getInt(c + 4)) {
      if (b.getShort(c) != 0x0102) {
        continue;
      }
      int ext = c + b.getShort(c + 2);
      for (int i = 0; i < b.getShort(ext + 12); i++) {
        renumberValue(b, ext + b.getShort(ext + 8) + i * b.getShort(ext + 10) + 12);
      }
    }
  }

  /** A Res_value: references and attribute references name a resource id. */
  private static void renumberValue(ByteBuffer b, int value) {
    int dataType = b.get(value + 3);
    if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) {
      renumberId(b, value + 4);
    }
  }

  private static void renumberId(ByteBuffer b, int at) {
    int id = b.getInt(at);
    if (id >>> 24 == 0x7f) {
      b.putInt(at, (id & 0xff00ffff) | newTypeId[(id >> 16) & 0xff] << 16);
    }
  }

  private static String poolString(ByteBuffer b, int pool, int offset) {
    int at = pool + b.getInt(pool + 20) + offset;
    if ((b.getInt(pool + 16) & 0x100) != 0) {
      at += (b.get(at) & 0x80) != 0 ? 2 : 1;
      int length = b.get(at) & 0xff;
      at += 1;
      if ((length & 0x80) != 0) {
        length = (length & 0x7f) << 8 | b.get(at++) & 0xff;
      }
      return new String(b.array(), at, length, StandardCharsets.UTF_8);
    }
    int length = b.getShort(at);
    return new String(b.array(), at + 2, 2 * length, StandardCharsets.UTF_16LE);
  }
}
