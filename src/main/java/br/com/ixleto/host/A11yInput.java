/*
 * Turns remote mouse, wheel, keyboard and action requests into accessibility gestures, global
 * actions and text edits through the running InputAccessibilityService. Every entry point that
 * changes state posts its work to the main handler, so the touch state machine, pointer position,
 * wheel accumulator and modifier flags are only touched on that thread. On Android 8 and later a
 * left press moves from IDLE to PENDING, then either becomes a 50 ms tap on release or a LIVE
 * stroke that pump() extends with continueStroke segments, each completion callback pumping the
 * next one. Older versions record a point path and dispatch it whole on release, and wheel deltas
 * are batched for 60 ms and replayed as one-finger swipes.
 */
package br.com.ixleto.host;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/** Injeção de entrada feita pela própria InputAccessibilityService. */
public final class A11yInput implements HostSession.InputSink {

  // Máquina de estados do toque. Em IDLE não existe nenhum toque pendurado.
  private static final int IDLE = 0;
  private static final int PENDING = 1; // botão baixo; aguarda decidir tap x arraste
  private static final int LIVE = 2;    // toque "vivo" construído segmento a segmento

  /**
   * All fields below are read and written on this handler's thread; mouseMove, mouseButton, wheel,
   * key, typeText and action post lambdas here instead of touching state directly.
   */
  private final Handler main = HostState.main();

  /**
   * Values are fractions of the screen from 0 to 1; toPixels multiplies by width-1 and height-1,
   * so 0.5 on a 1080-wide screen becomes 539.5.
   */
  private float nx = .5f;      // posição normalizada atual compartilhada por touch e mouse
  private float ny = .5f;
  /**
   * While true, pump() returns without dispatching; it is set on each dispatch and cleared in
   * segDone or resetTouch, so at most one segment is in flight.
   */
  private boolean busy;        // 1 gesto por vez
  private boolean finishing;   // o operador soltou (ou o watchdog disparou): o próximo segmento encerra o toque
  private int touch = IDLE;
  private float downNx, downNy;    // pressão inicial do toque (base da animação)
  private float lastNx, lastNy;    // últimos pontos realmente emitidos no toque vivo
  private long lastSegAt;          // o intervalo de tempo de cada continueStroke sai daqui
  /**
   * The last dispatched stroke; each pump() derives the next segment from it with continueStroke,
   * and it is null outside a live touch.
   */
  private GestureDescription.StrokeDescription stroke;
  /** The segment in flight; callbacks for any other gesture belong to an earlier touch. */
  private GestureDescription segment;
  /**
   * Kept as one instance so removeCallbacks can cancel the 150 ms promotion posted on press.
   */
  private final Runnable startLiveTask = this::startLive;
  /**
   * Rede de segurança: se nenhum callback chega no prazo, o toque vivo é encerrado
   * no ponto atual em vez de ficar pressionado para sempre.
   */
  private static final long FORCE_UP_MS = 10_000;
  /**
   * Rescheduled after every dispatched segment, so it only fires after 10 s without a new one; it
   * sets finishing and reuses pump() to send a segment with willContinue false.
   */
  private final Runnable forceUp = () -> {
    if (touch == LIVE) {
      finishing = true; // aproveita o pump(): fecha o stroke no ponto atual
      pump();
    }
  };

  /**
   * Shared by every live segment: on completion it ends the touch if finishing is set, otherwise
   * emits any movement that arrived meanwhile; a cancellation drops straight to IDLE. Results of
   * an earlier touch's segment are ignored.
   */
  private final AccessibilityService.GestureResultCallback segDone =
      new AccessibilityService.GestureResultCallback() {
        @Override public void onCompleted(GestureDescription g) {
          if (g != segment) {
            return;
          }
          busy = false;
          if (finishing) {
            resetTouch();
            return;
          }
          // enquanto o gesto rodava, o ponteiro pode ter se movido — emite o próximo segmento
          pump();
        }
        @Override public void onCancelled(GestureDescription g) {
          if (g != segment) {
            return;
          }
          resetTouch();
        }
      };

  /** Encerra qualquer estado de toque e devolve ao IDLE, cancelando os pendurados. */
  private void resetTouch() {
    // Removing both pending runnables first keeps a late promotion or watchdog from acting on the
    // next touch.
    main.removeCallbacks(startLiveTask);
    main.removeCallbacks(forceUp);
    touch = IDLE;
    busy = false;
    finishing = false;
    stroke = null;
    segment = null;
  }

  private float[] toPixels(InputAccessibilityService a, float nx, float ny) {
    int[] s = a.screenSize();
    // Subtracting one puts 1.0 on the last pixel: ny 1.0 on a 2400-high screen maps to 2399.
    return new float[] {nx * (s[0] - 1), ny * (s[1] - 1)};
  }

  /** Os 150ms de segurar chegaram sem o operador soltar (ou ele arrastou para valer): toque vivo. */
  private void startLive() {
    InputAccessibilityService a = InputAccessibilityService.get();
    // Drops a promotion that arrives after the button was released or the touch reset, and does
    // nothing while the service is gone.
    if (touch != PENDING || a == null) {
      return;
    }
    touch = LIVE;
    finishing = false;
    lastNx = downNx;
    lastNy = downNy;
    lastSegAt = System.currentTimeMillis();
    float[] p = toPixels(a, downNx, downNy);
    Path path = new Path();
    path.moveTo(p[0], p[1]);
    // segmento inicial de 40ms, continuado nos próximos segmentos
    stroke = new GestureDescription.StrokeDescription(path, 0, 40, true);
    busy = true;
    segment = new GestureDescription.Builder().addStroke(stroke).build();
    if (!a.dispatchGesture(segment, segDone, null)) {
      resetTouch(); // o Android recusou o gesto: não fica "pressionando" para sempre
    }
    main.removeCallbacks(forceUp);
    main.postDelayed(forceUp, FORCE_UP_MS);
  }

  /**
   * Emite um segmento de toque vivo (continueStroke) até a posição atual. Corta na velocidade
   * real (mínimo 25ms, máximo 200ms entre pontos) — arraste lento sai lento, rápido sai rápido.
   */
  private void pump() {
    InputAccessibilityService a = InputAccessibilityService.get();
    if (touch != LIVE || busy || a == null || stroke == null) {
      return;
    }
    // Exact float comparison: any change in the normalized position counts as movement.
    boolean moved = nx != lastNx || ny != lastNy;
    if (!moved && !finishing) {
      return; // parado e com o botão ainda baixo: não emite segmento
    }
    long now = System.currentTimeMillis();
    // The segment lasts as long as the real time since the previous one, clamped to 25..200 ms: 80
    // ms elapsed gives 80, 3 ms gives 25, a 1 s pause gives 200.
    long dur = Math.max(25, Math.min(now - lastSegAt, 200));
    float[] fromPx = toPixels(a, lastNx, lastNy);
    float[] toPx = toPixels(a, nx, ny);
    Path path = new Path();
    path.moveTo(fromPx[0], fromPx[1]);
    // When finishing without movement the path is a single point, so the closing segment lifts the
    // finger where it stands.
    if (moved) {
      path.lineTo(toPx[0], toPx[1]);
    }
    try {
      // willContinue is false only for the finishing segment, which ends the stroke; any
      // RuntimeException from building or dispatching the segment resets the touch.
      stroke = stroke.continueStroke(path, 0, dur, !finishing);
      busy = true;
      // The emitted end point becomes the start of the next segment's path.
      lastNx = nx;
      lastNy = ny;
      lastSegAt = now;
      segment = new GestureDescription.Builder().addStroke(stroke).build();
      if (!a.dispatchGesture(segment, segDone, null)) {
        resetTouch();
      }
    } catch (RuntimeException e) {
      resetTouch();
      return;
    }
    main.removeCallbacks(forceUp);
    main.postDelayed(forceUp, FORCE_UP_MS);
  }

  @Override public boolean available() {
    // True only while a service instance is registered; the input methods check this again
    // themselves when they run.
    return InputAccessibilityService.get() != null;
  }

  @Override public void mouseMove(float x, float y) {
    main.post(() -> {
      nx = x;
      ny = y;
      // tolerância de toque (10dp): dentro dela ainda é um tap; movido, é um arraste de verdade
      final float TAP_SLOP_DP = 10f;
      if (touch == PENDING) {
        InputAccessibilityService a = InputAccessibilityService.get();
        if (a != null) {
          float[] downPx = toPixels(a, downNx, downNy);
          float[] atPx = toPixels(a, x, y);
          // Moving past the slop while PENDING promotes at once instead of waiting out the 150 ms.
          if (Math.hypot(downPx[0] - atPx[0], downPx[1] - atPx[1]) > a.density() * TAP_SLOP_DP) {
            main.removeCallbacks(startLiveTask);
            startLive(); // o arraste começa agora
          }
        }
      } else if (touch == LIVE) {
        // If a segment is in flight pump() returns, and segDone picks up the latest position when
        // it completes.
        pump();
      }
      // down is only set on the pre-Android 8 path, so this collection is idle on newer versions.
      if (down) {
        // caminho do arraste: segue o ponteiro, com distância mínima entre pontos e teto de 150
        if (path.isEmpty() || distance(path.get(path.size() - 1), x, y) > 0.004f) {
          if (path.size() < 150) {
            path.add(new float[] {x, y});
          }
        }
      }
    });
  }

  private static float distance(float[] a, float x, float y) {
    return (float) Math.hypot(a[0] - x, a[1] - y);
  }

  @Override public void mouseButton(int button, boolean pressed) {
    main.post(() -> {
      InputAccessibilityService a = InputAccessibilityService.get();
      if (a == null) {
        return;
      }
      // Buttons 1 and 2 act only on press; every other button number is treated as the left
      // button.
      if (button == 1) {
        // ─── botão DIREITO = Voltar ───────────────────────────────────────
        if (pressed) {
          a.global(AccessibilityService.GLOBAL_ACTION_BACK);
        }
        return;
      }
      if (button == 2) {
        // ─── botão DO MEIO = Home ─────────────────────────────────────────
        if (pressed) {
          a.global(AccessibilityService.GLOBAL_ACTION_HOME);
        }
        return;
      }
      // botão ESQUERDO = toque normal
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Toque desenhado a partir dos eventos do mouse: PENDING até decidir tap x arraste,
        // LIVE enquanto o mesmo stroke anda de segmento em segmento.
        if (pressed) {
          // A new press while a touch is still pending or live discards it so the new one starts
          // from IDLE.
          if (touch != IDLE) {
            resetTouch();
          }
          touch = PENDING;
          downNx = nx;
          downNy = ny;
          // The hold promotes to LIVE after 150 ms unless release or a move past the slop comes
          // first.
          main.postDelayed(startLiveTask, 150);
          return;
        }
        if (touch == PENDING) {
          // solto antes dos 150ms e sem ter se movido: é um clique
          main.removeCallbacks(startLiveTask);
          touch = IDLE;
          // A tap is a single point held 50 ms at the press position, not at the release position.
          a.gesture(new float[][] {toPixels(a, downNx, downNy)}, 50);
          return;
        }
        if (touch == LIVE) {
          // If a segment is still in flight pump() returns at once and segDone sees finishing on
          // completion.
          finishing = true;
          pump();
        }
      } else {
        // pré-Android 8: sem toque vivo; o gesto sai inteiro quando o botão solta
        if (pressed) {
          down = true;
          // The press time later chooses between tap, long press and drag durations in
          // finishPress.
          downAt = System.currentTimeMillis();
          path.clear();
          path.add(new float[] {nx, ny});
        } else if (down) {
          down = false;
          // Appended without the 150-point cap, so the path holds at least the press and release
          // points.
          path.add(new float[] {nx, ny});
          finishPress(a, System.currentTimeMillis() - downAt);
        }
      }
    });
  }

  private long downAt;
  private boolean down;
  private final ArrayList<float[]> path = new ArrayList<>();

  /**
   * A press counts as moved if any point lies more than 12 dp from the first; taps under 500 ms
   * last 50 ms, longer holds are clamped to 700..3000 ms (600 ms gives 700, 5 s gives 3000), and
   * drags to 120..3000 ms.
   */
  private void finishPress(InputAccessibilityService a, long duration) {
    int[] screen = a.screenSize();
    float touchSlop = a.density() * 12f;
    boolean moved = false;
    float[][] points = new float[path.size()][];
    for (int i = 0; i < points.length; i++) {
      points[i] = new float[] {
          path.get(i)[0] * (screen[0] - 1),
          path.get(i)[1] * (screen[1] - 1)
      };
      if (Math.hypot(points[i][0] - points[0][0], points[i][1] - points[0][1]) > touchSlop) {
        moved = true;
      }
    }
    path.clear();
    if (!moved) {
      long holdMs = duration >= 500
          ? Math.min(Math.max(duration, 700), 3000)
          : 50;
      a.gesture(new float[][] {points[0]}, holdMs);
    } else {
      a.gesture(points, Math.min(Math.max(duration, 120), 3000));
    }
  }

  /**
   * wheelQueued means a flush is already posted; wheelAcc sums deltas until that flush runs.
   */
  private boolean wheelQueued;
  private boolean wheelHoriz;
  private int wheelAcc;

  @Override public void wheel(int amount, boolean horizontal) {
    main.post(() -> {
      // eixo mudou: descarrega o acumulado do eixo anterior antes
      if (wheelQueued && horizontal != wheelHoriz) {
        flushWheel();
      }
      wheelHoriz = horizontal;
      wheelAcc += amount;
      if (!wheelQueued) {
        wheelQueued = true;
        // Deltas arriving within the same 60 ms window add up into one swipe.
        main.postDelayed(this::flushWheel, 60);
      }
    });
  }

  private void flushWheel() {
    wheelQueued = false;
    int clicks = wheelAcc;
    wheelAcc = 0;
    InputAccessibilityService a = InputAccessibilityService.get();
    if (a != null && clicks != 0) {
      // Dividing by 120 turns an accumulated 240 into 2.0 units for scroll().
      scroll(a, wheelHoriz, clicks / 120f);
    }
  }

  /**
   * Rolagem da roda como um deslize de um dedo centrado no ponteiro, limitado a 70% da tela
   * e mantido a 8dp das bordas.
   */
  private void scroll(InputAccessibilityService a, boolean horizontal, float clicks) {
    int[] screen = a.screenSize();
    float axisPx = horizontal ? screen[0] : screen[1];
    // Each unit is 12% of the axis: 2.0 on a 2400-high screen gives 576 px, capped at 70% (1680
    // px).
    float distance = clicks * axisPx * 0.12f;
    float maxDistance = axisPx * 0.7f;
    distance = Math.max(-maxDistance, Math.min(maxDistance, distance));

    float cx = nx * (screen[0] - 1);
    float cy = ny * (screen[1] - 1);
    float edge = a.density() * 8;
    float[][] points;
    if (horizontal) {
      // The swipe is centred on the pointer and kept 8 dp inside the edges; a positive distance
      // moves the finger toward larger coordinates.
      float x0 = clamp(cx - distance / 2, edge, screen[0] - edge);
      float x1 = clamp(cx + distance / 2, edge, screen[0] - edge);
      points = new float[][] {{x0, cy}, {x1, cy}};
    } else {
      float y0 = clamp(cy - distance / 2, edge, screen[1] - edge);
      float y1 = clamp(cy + distance / 2, edge, screen[1] - edge);
      points = new float[][] {{cx, y0}, {cx, y1}};
    }
    // About 1.1 ms per pixel within 120..450 ms: 576 px gives 633, clamped to 450.
    long duration = Math.max(120, Math.min(450, (long) (Math.abs(distance) * 1.1f)));
    a.gesture(points, duration);
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  // ─── Teclado → ações do sistema ─────────────────────────────────────────

  private static final int VK_RETURN = 13;
  private static final int VK_BACK = 8;
  private static final int VK_TAB = 9;
  private static final int VK_ESCAPE = 27;
  private static final int VK_SPACE = 32;
  private static final int VK_LEFT = 37;
  private static final int VK_RIGHT = 39;
  private static final int VK_HOME = 36;
  private static final int VK_END = 35;
  private static final int VK_PRIOR = 33;
  private static final int VK_NEXT = 34;
  private static final int VK_DELETE = 46;
  private static final int VK_SHIFT = 16;
  private static final int VK_CONTROL = 17;
  private static final int VK_MENU = 18;
  private static final int VK_LWIN = 91;
  private static final int VK_RWIN = 92;
  private static final int VK_LSHIFT = 160;
  private static final int VK_RSHIFT = 161;
  private static final int VK_LCONTROL = 162;
  private static final int VK_RCONTROL = 163;
  private static final int VK_LMENU = 164;
  private static final int VK_RMENU = 165;

  private boolean shift, ctrl, alt; // estado dos modificadores vindo do teclado remoto

  @Override public void key(int code, boolean down) {
    boolean up = !down;
    main.post(() -> {
      switch (code) {
        // Modifiers update their flag on both press and release and never reach the action switch.
        case VK_SHIFT, VK_LSHIFT, VK_RSHIFT -> { shift = !up; return; }
        case VK_CONTROL, VK_LCONTROL, VK_RCONTROL -> { ctrl = !up; return; }
        case VK_MENU, VK_LMENU, VK_RMENU -> { alt = !up; return; }
      }
      if (up) {
        return; // ações disparam no press (um toque = uma ação)
      }
      InputAccessibilityService a = InputAccessibilityService.get();
      if (a == null) {
        return;
      }
      switch (code) {
        case VK_RETURN -> a.enter();
        case VK_BACK -> a.delete(-1);
        case VK_TAB -> {} // Tab não tem ação
        case VK_SPACE -> a.insertText(" ");
        case VK_ESCAPE -> a.global(AccessibilityService.GLOBAL_ACTION_BACK);
        case VK_LEFT -> a.moveCursor(-1);
        case VK_RIGHT -> a.moveCursor(1);
        // Home and End hand moveCursor the extreme int values instead of a step count.
        case VK_HOME -> a.moveCursor(Integer.MIN_VALUE);
        case VK_END -> a.moveCursor(Integer.MAX_VALUE);
        // Five units scroll 60% of the screen height, under the 70% cap.
        case VK_PRIOR -> scroll(a, false, 5);
        case VK_NEXT -> scroll(a, false, -5);
        case VK_DELETE -> a.delete(1);
        case VK_LWIN, VK_RWIN -> a.global(AccessibilityService.GLOBAL_ACTION_HOME);
        default -> {
          // A–Z arrive as uppercase ASCII; without Shift adding 32 gives lowercase (65 becomes
          // 'a'). Digits type only without Shift, and numpad codes 96–105 minus 48 give '0'–'9'
          // (97 becomes '1').
          char ch = 0;
          if (code >= 'A' && code <= 'Z') {
            ch = (char) (shift ? code : code + 32);
          } else if (code >= '0' && code <= '9' && !shift) {
            ch = (char) code;
          } else if (code >= 96 && code <= 105) {
            ch = (char) (code - 48); // teclado numérico
          }
          if (ch == 0) {
            return;
          }
          // With Ctrl only a, c, x and v act and nothing is typed; with Alt held nothing is typed
          // either.
          if (ctrl) {
            switch (Character.toLowerCase(ch)) {
              case 'a' -> a.selectAll();
              case 'c' -> a.clipboardAction(AccessibilityNodeInfo.ACTION_COPY);
              case 'x' -> a.clipboardAction(AccessibilityNodeInfo.ACTION_CUT);
              case 'v' -> a.clipboardAction(AccessibilityNodeInfo.ACTION_PASTE);
            }
          } else if (!alt) {
            a.insertText(String.valueOf(ch));
          }
        }
      }
    });
  }

  @Override public void typeText(String text) {
    main.post(() -> {
      InputAccessibilityService a = InputAccessibilityService.get();
      if (a != null) {
        a.insertText(text);
      }
    });
  }

  /**
   * Validation runs on the caller's thread and only the global action is posted; null means it was
   * queued, any other return is a message to show. Codes 1 to 3 are always refused.
   */
  @Override public String action(int what) {
    int global;
    switch (what) {
      case 1, 2, 3:
        return "Reiniciar, desligar ou sair da conta não é possível de forma remota no celular.";
      case 0:
        // Lock screen and screenshot need API 28, checked before anything is posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          return "Bloquear a tela exige o Android 9 ou mais novo.";
        }
        global = AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
        break;
      case 14:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          return "Capturar a tela exige o Android 9 ou mais novo.";
        }
        global = AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT;
        break;
      case 13, 20:
        global = AccessibilityService.GLOBAL_ACTION_BACK;
        break;
      case 11, 15, 21:
        global = AccessibilityService.GLOBAL_ACTION_HOME;
        break;
      case 10, 12, 22:
        global = AccessibilityService.GLOBAL_ACTION_RECENTS;
        break;
      case 23:
        global = AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
        break;
      case 24:
        global = AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
        break;
      case 25:
        global = AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
        break;
      default:
        return "Esta ação não existe no celular.";
    }
    main.post(() -> {
      InputAccessibilityService a = InputAccessibilityService.get();
      if (a != null) {
        a.global(global);
      }
    });
    return null;
  }
}
