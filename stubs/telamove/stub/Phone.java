/*
 * Stand-in for the phone and its user: it starts the app on Robolectric with the build's manifest
 * and resources, grants screen capture and the accessibility service as the system would, draws
 * the shown activity into each capture surface as the compositor would, replays the gestures
 * that the accessibility service dispatches as touches, prints the screen's texts after each
 * step and carries out the commands read from standard input, one per line:
 *   tap TEXT (a button or switch) | type HINT TEXT (a field) | shot FILE.png | wait MS | quit
 * Argument: the server's base URL (http://localhost:8080/ when left out).
 */
package telamove.stub;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import br.com.ixleto.host.HostService;
import br.com.ixleto.host.InputAccessibilityService;
import br.com.ixleto.host.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowImageReader;

/** Celular substituto. */
public final class Phone {

  public static void main(String[] args) {
    System.setProperty("telamove.server", args.length > 0 ? args[0] : "http://localhost:8080/");
    Result r = new JUnitCore().run(Run.class);
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** The compositor: each capture surface gets the shown window, drawn at the surface's size. */
  @Implements(ImageReader.class)
  public static final class Compositor extends ShadowImageReader {
    static final Map<ImageReader, Runnable> LIVE = new ConcurrentHashMap<>();
    static final Map<ImageReader, Bitmap> FRAMES = new ConcurrentHashMap<>();
    @RealObject private ImageReader reader;

    /**
     * The Handler argument is ignored: the listener is stored and run later by the loop in
     * Run.play on the test thread, whereas Android's ImageReader invokes it on the given handler,
     * or on the calling thread's looper when the handler is null.
     */
    @Implementation protected void setOnImageAvailableListener(
        ImageReader.OnImageAvailableListener l, Handler h) {
      LIVE.put(reader, () -> l.onImageAvailable(reader));
    }

    @Implementation @Override protected void close() {
      LIVE.remove(reader);
      FRAMES.remove(reader);
      super.close();
    }

    @Implementation protected Image acquireLatestImage() {
      Bitmap b = FRAMES.remove(reader);
      if (b == null) {
        return null;
      }
      ByteBuffer buf = ByteBuffer.allocate(b.getByteCount());
      b.copyPixelsToBuffer(buf);
      buf.rewind();
      Image.Plane plane = new Image.Plane() {
        @Override public int getRowStride() {
          return b.getRowBytes();
        }
        @Override public int getPixelStride() {
          return 4;
        }
        @Override public ByteBuffer getBuffer() {
          return buf;
        }
      };
      return new Image() {
        @Override public int getFormat() {
          // The format is fixed at RGBA_8888 whatever format the reader was created with, whereas
          // an Android Image reports the format of the reader that produced it.
          return PixelFormat.RGBA_8888;
        }
        @Override public int getWidth() {
          return b.getWidth();
        }
        @Override public int getHeight() {
          return b.getHeight();
        }
        @Override public long getTimestamp() {
          // The timestamp is fixed at 0 for every frame, whereas Android gives each image the time
          // its producer recorded for that frame.
          return 0;
        }
        @Override public int getTransform() {
          return 0;
        }
        @Override public int getScalingMode() {
          return 0;
        }
        @Override public Image.Plane[] getPlanes() {
          return new Image.Plane[] {plane};
        }
        // Closing the image does nothing here, so a caller may hold any number of images at once;
        // on Android, the images acquired and not yet closed count against the reader's maxImages,
        // and acquiring beyond that limit throws IllegalStateException.
        @Override public void close() {}
      };
    }
  }

  @RunWith(RobolectricTestRunner.class)
  @Config(shadows = Compositor.class)
  public static final class Run {
    private View screen;
    private ShadowAccessibilityService input;
    private int replayed;

    @Test public void play() throws Exception {
      Context ctx = RuntimeEnvironment.getApplication();
      Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
      ctx.getSharedPreferences("telamove_host", 0).edit()
          .putString("serverUrl", System.getProperty("telamove.server")).commit();
      InputAccessibilityService a11y = Robolectric.setupService(InputAccessibilityService.class);
      a11y.onServiceConnected();
      input = shadowOf(a11y);
      Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      screen = a.getWindow().getDecorView();
      Binder token = new Binder();
      token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
          new Class<?>[] {IMediaProjection.class}, (p, m, args) -> m.getName().equals("asBinder") ? token
              : m.getReturnType() == boolean.class ? Boolean.TRUE
              : m.getReturnType() == int.class ? (args != null ? args[0] : 0) : null), IMediaProjection.Stub.DESCRIPTOR);
      Bundle grant = new Bundle();
      grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
      shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
          new Intent().putExtras(grant));
      Robolectric.buildService(HostService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);

      BlockingQueue<String> commands = new LinkedBlockingQueue<>();
      Thread reader = new Thread(() -> {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
          for (String line; (line = in.readLine()) != null; ) {
            commands.put(line.trim());
          }
        } catch (Exception e) {
          // standard input closed: the phone keeps running
        }
      });
      reader.setDaemon(true);
      reader.start();
      String shown = "";
      long resume = 0;
      long nextFrame = 0;
      while (true) {
        boolean waiting = System.currentTimeMillis() < resume;
        String cmd = waiting ? null : commands.poll(100, TimeUnit.MILLISECONDS);
        if (waiting) {
          Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String[] w = cmd == null ? new String[0] : cmd.split(" ", 3);
        if (w.length > 0 && w[0].equals("quit")) {
          break;
        } else if (w.length > 1 && w[0].equals("tap")) {
          View v = find(screen, cmd.substring(4));
          if (v == null) {
            System.out.println("Não está na tela: " + cmd.substring(4));
          } else {
            v.performClick();
          }
        } else if (w.length > 2 && w[0].equals("type")) {
          View field = find(screen, w[1]);
          if (field instanceof EditText) {
            ((EditText) field).setText(w[2]);
          } else {
            System.out.println("Não está na tela: " + w[1]);
          }
        } else if (w.length > 1 && w[0].equals("shot")) {
          try (FileOutputStream out = new FileOutputStream(w[1])) {
            draw(screen.getWidth(), screen.getHeight()).compress(Bitmap.CompressFormat.PNG, 100, out);
          }
          System.out.println("Tela salva em " + w[1]);
        } else if (w.length > 1 && w[0].equals("wait")) {
          resume = System.currentTimeMillis() + Long.parseLong(w[1]);
        } else if (w.length > 0 && !w[0].isEmpty()) {
          System.out.println("Comando desconhecido: " + cmd);
        }
        shadowOf(Looper.getMainLooper()).idle();
        replayGestures();
        if (System.currentTimeMillis() >= nextFrame) {
          nextFrame = System.currentTimeMillis() + 250;
          for (Map.Entry<ImageReader, Runnable> e : Compositor.LIVE.entrySet()) {
            Compositor.FRAMES.put(e.getKey(), draw(e.getKey().getWidth(), e.getKey().getHeight()));
            e.getValue().run();
          }
        }
        StringBuilder texts = new StringBuilder();
        texts(screen, texts);
        if (cmd != null || !texts.toString().equals(shown)) {
          shown = texts.toString();
          System.out.print("--- tela ---\n" + shown);
          System.out.flush();
        }
      }
      System.exit(0);
    }

    private Bitmap draw(int width, int height) {
      Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      c.drawColor(0xFFFFFFFF);
      c.scale((float) width / screen.getWidth(), (float) height / screen.getHeight());
      screen.draw(c);
      return b;
    }

    /** The system's part of dispatchGesture: each stroke reaches the window as a touch. */
    private void replayGestures() {
      List<ShadowAccessibilityService.GestureDispatch> all = input.getGesturesDispatched();
      for (; replayed < all.size(); replayed++) {
        GestureDescription g = all.get(replayed).description();
        for (int i = 0; i < g.getStrokeCount(); i++) {
          RectF r = new RectF();
          g.getStroke(i).getPath().computeBounds(r, true);
          float[] from = {r.left, r.top};
          float[] to = {r.left, r.top};
          PathMeasure m = new PathMeasure(g.getStroke(i).getPath(), false);
          if (m.getLength() > 0) {
            m.getPosTan(0, from, null);
            m.getPosTan(m.getLength(), to, null);
          }
          long t = SystemClock.uptimeMillis();
          touch(t, MotionEvent.ACTION_DOWN, from);
          touch(t, MotionEvent.ACTION_MOVE, to);
          touch(t, MotionEvent.ACTION_UP, to);
        }
      }
    }

    private void touch(long down, int action, float[] at) {
      MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
      screen.dispatchTouchEvent(e);
      e.recycle();
    }

    private static View find(View v, String text) {
      if (v instanceof TextView && v.isShown() && (text.equals(((TextView) v).getText().toString())
          || v instanceof EditText && text.equals(String.valueOf(((TextView) v).getHint())))) {
        return v;
      }
      for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) {
          return f;
        }
      }
      return null;
    }

    private static void texts(View v, StringBuilder out) {
      if (v instanceof TextView && v.isShown()) {
        TextView t = (TextView) v;
        String s = v instanceof EditText ? "[" + t.getHint() + ": " + t.getText() + "]"
            : v instanceof CompoundButton ? t.getText() + (((CompoundButton) v).isChecked() ? " [ligado]" : " [desligado]")
            : v instanceof android.widget.Button ? "(" + t.getText() + ")" : t.getText().toString();
        if (!s.isEmpty()) {
          out.append(s).append('\n');
        }
      }
      for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
        texts(((ViewGroup) v).getChildAt(i), out);
      }
    }
  }
}
