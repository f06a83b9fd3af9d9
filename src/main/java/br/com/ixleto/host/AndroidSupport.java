/*
 * Provides the Android side of three agent interfaces: a device inventory and load sample built
 * from Build fields and system services, a string key-value store over SharedPreferences, and a
 * tile codec that compresses ARGB pixel regions with Bitmap. The three classes share no state;
 * each only wraps framework calls.
 */
package br.com.ixleto.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** Portas do agente para o Android: inventário, codec e persistência em cima do framework. */
public final class AndroidSupport {

  private AndroidSupport() {}

  /** Inventário do celular: sistema, CPU, memória e armazenamento. */
  public static final class DeviceInventory implements HostAgent.Inventory {
    public static final String VERSION = "android-1.2.8";

    private final Context ctx;

    public DeviceInventory(Context ctx) {
      this.ctx = ctx.getApplicationContext();
    }

    /**
     * Falls back from the device_name global setting to Build.MODEL and then to "Celular"; a
     * failed read counts as missing.
     */
    private String deviceName() {
      String name = null;
      try {
        name = Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DEVICE_NAME);
      } catch (RuntimeException ignored) {
      }
      if (name == null || name.trim().isEmpty()) {
        name = Build.MODEL;
      }
      return name == null || name.trim().isEmpty() ? "Celular" : name.trim();
    }

    /**
     * Returns the package name plus ANDROID_ID only when the id has at least 8 characters;
     * otherwise, or if reading fails, null.
     */
    @Override public String hardwareKey() {
      try {
        String androidId =
            Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() >= 8) {
          return "android|" + ctx.getPackageName() + "|" + androidId;
        }
      } catch (RuntimeException ignored) {
      }
      return null;
    }

    @Override public Map<String, Object> collect() {
      android.app.ActivityManager am =
          (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);

      // Stays 0 when StatFs throws, so diskBytes is then reported as 0.
      long disk = 0;
      try {
        // total da partição de dados (/data)
        android.os.StatFs fs = new android.os.StatFs(android.os.Environment.getDataDirectory().getPath());
        disk = fs.getTotalBytes();
      } catch (RuntimeException ignored) {
      }

      // The first supported ABI, or empty when the list is missing or empty.
      String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
          ? Build.SUPPORTED_ABIS[0] : "";

      Map<String, Object> out = new LinkedHashMap<>();
      out.put("hostname", deviceName());
      out.put("osName", "Android");
      // trim() removes the joining space when the manufacturer or model is empty.
      out.put("osEdition", (Build.MANUFACTURER + " " + Build.MODEL).trim());
      out.put("osVersion", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
      out.put("rdpSupported", false);
      out.put("rdpUnsupportedReason", "Celular Android: acesso só pelo motor nativo do TelaMove.");
      out.put("cpu", (Build.HARDWARE + " " + abi).trim());
      out.put("ramBytes", mi.totalMem);
      out.put("diskBytes", disk);
      out.put("agentVersion", VERSION);
      out.put("engines", new String[] {"native-stream"});
      return out;
    }

    @Override public double[] sample() {
      android.app.ActivityManager am =
          (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      // Used share of total memory: 8 GB total with 3 GB available gives 62.5; 0 when the total is
      // unknown.
      double ramPct = mi.totalMem > 0 ? (mi.totalMem - mi.availMem) * 100.0 / mi.totalMem : 0;
      // CPU não é lida: sempre 0
      return new double[] {0, ramPct};
    }
  }

  /** Armazenamento do núcleo nas preferências do app. */
  public static final class PrefsStore implements HostAgent.Store {
    private final SharedPreferences prefs;

    public PrefsStore(Context ctx) {
      // One private preferences file backs get, put and remove.
      prefs = ctx.getSharedPreferences("telamove_host", Context.MODE_PRIVATE);
    }

    @Override public String get(String key) {
      return prefs.getString(key, null);
    }

    @Override public void put(String key, String value) {
      // apply() updates memory at once and writes to disk in the background, so a get right after
      // sees the new value.
      prefs.edit().putString(key, value).apply();
    }

    @Override public void remove(String key) {
      prefs.edit().remove(key).apply();
    }
  }

  /** JPEG e PNG de tile via Bitmap. */
  public static final class BitmapCodec implements TileEncoder.Codec {
    @Override public byte[] jpeg(int[] argb, int stride, int x, int y, int w, int h,
        int quality) {
      // The offset picks the tile's top-left pixel in the full frame array: stride 1080, x 64, y
      // 128 gives 138304.
      Bitmap tile = Bitmap.createBitmap(argb, y * stride + x, stride, w, h, Bitmap.Config.ARGB_8888);
      // Initial buffer sized at w*h/6 bytes, at least 1024: a 256x256 tile starts at 10922 bytes.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, w * h / 6));
      tile.compress(Bitmap.CompressFormat.JPEG, quality, out);
      // Recycling frees the bitmap's pixel memory right after compression instead of waiting for
      // garbage collection.
      tile.recycle();
      return out.toByteArray();
    }

    @Override public byte[] png(int[] argb, int stride, int x, int y, int w, int h) {
      Bitmap tile = Bitmap.createBitmap(argb, y * stride + x, stride, w, h, Bitmap.Config.ARGB_8888);
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, w * h / 3));
      // PNG is lossless, so the quality argument of 100 has no effect; the buffer guess is larger,
      // w*h/3 bytes.
      tile.compress(Bitmap.CompressFormat.PNG, 100, out);
      tile.recycle();
      return out.toByteArray();
    }
  }
}
