/*
 * The foreground service that owns the agent. It starts the HostAgent with the server address
 * from the preferences (this machine by default), keeps the screen-capture grant that the
 * activity hands on, and gives each session a frame source over a VirtualDisplay and ImageReader
 * and a policy that follows HostState.allowInput and puts the viewer's clipboard on the phone's.
 */
package br.com.ixleto.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import java.nio.ByteBuffer;

public final class HostService extends Service implements HostSession.Policy {
  static final String EXTRA_RESULT = "resultCode";
  static final String EXTRA_DATA = "data";
  /** Preference key of the server's base URL. */
  static final String SERVER_URL = "serverUrl";
  static final String DEFAULT_SERVER = "http://localhost:8080/";

  /** The running service's agent, or null while the service is not running. */
  static volatile HostAgent agent;
  private volatile MediaProjection projection;
  /** One display per grant: Android 14 refuses a second createVirtualDisplay on a projection. */
  private VirtualDisplay display;

  static String serverUrl(Context ctx) {
    String url = new AndroidSupport.PrefsStore(ctx).get(SERVER_URL);
    return url != null ? url : DEFAULT_SERVER;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
          "host", "Acesso remoto", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, "host");
    } else {
      b = new Notification.Builder(this);
    }
    Notification n = b.setSmallIcon(getApplicationInfo().icon).setContentTitle("TelaMove")
        .setContentText("Este celular está disponível para acesso remoto.").build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(1, n);
    }
    if (intent != null && intent.hasExtra(EXTRA_DATA) && projection == null) {
      projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
          .getMediaProjection(intent.getIntExtra(EXTRA_RESULT, 0), intent.getParcelableExtra(EXTRA_DATA));
      if (projection != null) {
        projection.registerCallback(new MediaProjection.Callback() {}, HostState.main());
      }
    }
    if (agent == null) {
      agent = new HostAgent(serverUrl(this), new AndroidSupport.DeviceInventory(this),
          new AndroidSupport.PrefsStore(this),
          ws -> new HostSession(ws, new Capture(), new A11yInput(), this, new AndroidSupport.BitmapCodec()));
      agent.start();
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    if (agent != null) {
      agent.stop();
      agent = null;
    }
    if (display != null) {
      display.release();
    }
    if (projection != null) {
      projection.stop();
    }
  }

  @Override public boolean allowInput() {
    return HostState.allowInput;
  }

  @Override public void onClipboard(String text) {
    HostState.main().post(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("TelaMove", text)));
  }

  /** The screen as MediaProjection mirrors it into an ImageReader. */
  private final class Capture implements HostSession.FrameSource {
    private ImageReader reader;
    private int width;
    private int height;

    @Override public synchronized int[] configure(int maxDim, Runnable onFrame) {
      stop();
      if (projection == null) {
        throw new IllegalStateException("Sem permissão para capturar a tela.");
      }
      int[] d = desktopSize();
      float scale = Math.min(1f, (float) maxDim / Math.max(d[0], d[1]));
      width = Math.max(1, Math.round(d[0] * scale));
      height = Math.max(1, Math.round(d[1] * scale));
      reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
      reader.setOnImageAvailableListener(r -> onFrame.run(), HostState.main());
      int dpi = getResources().getDisplayMetrics().densityDpi;
      synchronized (HostService.this) {
        if (display == null) {
          display = projection.createVirtualDisplay("TelaMove", width, height, dpi,
              DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        } else {
          display.resize(width, height, dpi);
          display.setSurface(reader.getSurface());
        }
      }
      return new int[] {width, height, width, height};
    }

    @Override public int[] desktopSize() {
      Point p = new Point();
      ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealSize(p);
      return new int[] {p.x, p.y};
    }

    @Override public synchronized boolean readFrame(int[] dst) {
      Image img = reader == null ? null : reader.acquireLatestImage();
      if (img == null) {
        return false;
      }
      try {
        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int row = plane.getRowStride();
        int px = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            int i = y * row + x * px;
            dst[y * width + x] = 0xFF000000 | (buf.get(i) & 0xFF) << 16
                | (buf.get(i + 1) & 0xFF) << 8 | (buf.get(i + 2) & 0xFF);
          }
        }
      } finally {
        img.close();
      }
      return true;
    }

    @Override public synchronized void stop() {
      if (reader != null) {
        synchronized (HostService.this) {
          if (display != null && display.getSurface() == reader.getSurface()) {
            display.setSurface(null);
          }
        }
        reader.close();
        reader = null;
      }
    }
  }
}
