/*
 * The accessibility service that carries the viewer's input: while connected it is reachable
 * through get(), and A11yInput calls it for gestures, global actions and edits of the focused
 * text field. Text edits rewrite the field's text and caret with SET_TEXT and SET_SELECTION.
 */
package br.com.ixleto.host;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/** Serviço de Acessibilidade que executa a entrada do visualizador. */
public final class InputAccessibilityService extends AccessibilityService {

  private static volatile InputAccessibilityService instance;

  /** The connected service, or null while the owner has it off. */
  public static InputAccessibilityService get() {
    return instance;
  }

  @Override public void onServiceConnected() {
    instance = this;
    HostState.changed();
  }

  @Override public void onDestroy() {
    instance = null;
    HostState.changed();
    super.onDestroy();
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

  @Override public void onInterrupt() {}

  /** {width, height} of the whole display in pixels. */
  public int[] screenSize() {
    DisplayMetrics m = new DisplayMetrics();
    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
    return new int[] {m.widthPixels, m.heightPixels};
  }

  public float density() {
    return getResources().getDisplayMetrics().density;
  }

  public void global(int action) {
    performGlobalAction(action);
  }

  /** One finger through the given pixel points over ms milliseconds; one point is a tap. */
  public void gesture(float[][] points, long ms) {
    Path path = new Path();
    path.moveTo(points[0][0], points[0][1]);
    for (int i = 1; i < points.length; i++) {
      path.lineTo(points[i][0], points[i][1]);
    }
    dispatchGesture(new GestureDescription.Builder()
        .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, ms))).build(),
        null, null);
  }

  /** Replaces the selection of the focused field with text, leaving the caret after it. */
  public void insertText(String text) {
    AccessibilityNodeInfo n = focusedInput();
    if (n == null) {
      return;
    }
    String t = fieldText(n);
    int[] sel = selection(n, t);
    setText(n, t.substring(0, sel[0]) + text + t.substring(sel[1]), sel[0] + text.length());
  }

  /** Deletes the selection, or one character before (dir -1) or after (dir 1) the caret. */
  public void delete(int dir) {
    AccessibilityNodeInfo n = focusedInput();
    if (n == null) {
      return;
    }
    String t = fieldText(n);
    int[] sel = selection(n, t);
    int from = sel[0];
    int to = sel[1];
    if (from == to) {
      from = dir < 0 ? Math.max(0, from - 1) : from;
      to = dir > 0 ? Math.min(t.length(), to + 1) : to;
    }
    if (from < to) {
      setText(n, t.substring(0, from) + t.substring(to), from);
    }
  }

  /** Moves the caret by steps; Integer.MIN_VALUE and MAX_VALUE go to the start and the end. */
  public void moveCursor(int steps) {
    AccessibilityNodeInfo n = focusedInput();
    if (n == null) {
      return;
    }
    String t = fieldText(n);
    long to = (long) selection(n, t)[1] + steps;
    int caret = (int) Math.max(0, Math.min(t.length(), to));
    select(n, caret, caret);
  }

  public void selectAll() {
    AccessibilityNodeInfo n = focusedInput();
    if (n != null) {
      select(n, 0, fieldText(n).length());
    }
  }

  /** The keyboard's Enter action on Android 11 and later, a line break before. */
  public void enter() {
    AccessibilityNodeInfo n = focusedInput();
    if (n == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      n.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
    } else {
      insertText("\n");
    }
  }

  /** ACTION_COPY, ACTION_CUT or ACTION_PASTE on the focused field. */
  public void clipboardAction(int action) {
    AccessibilityNodeInfo n = focusedInput();
    if (n != null) {
      n.performAction(action);
    }
  }

  /** The focused editable node of the active window, or null. */
  private AccessibilityNodeInfo focusedInput() {
    AccessibilityNodeInfo root = getRootInActiveWindow();
    return root == null ? null : find(root);
  }

  private static AccessibilityNodeInfo find(AccessibilityNodeInfo n) {
    if (n.isFocused() && n.isEditable()) {
      return n;
    }
    for (int i = 0; i < n.getChildCount(); i++) {
      AccessibilityNodeInfo c = n.getChild(i);
      AccessibilityNodeInfo f = c == null ? null : find(c);
      if (f != null) {
        return f;
      }
    }
    return null;
  }

  /** The field's text; a hint on show counts as empty. */
  private static String fieldText(AccessibilityNodeInfo n) {
    CharSequence t = n.getText();
    return t == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && n.isShowingHintText())
        ? "" : t.toString();
  }

  /** {start, end} of the selection, ordered and kept inside the text; the end when unknown. */
  private static int[] selection(AccessibilityNodeInfo n, String t) {
    int a = n.getTextSelectionStart();
    int b = n.getTextSelectionEnd();
    if (a < 0 || b < 0) {
      return new int[] {t.length(), t.length()};
    }
    return new int[] {Math.min(Math.min(a, b), t.length()), Math.min(Math.max(a, b), t.length())};
  }

  private static void setText(AccessibilityNodeInfo n, String text, int caret) {
    Bundle b = new Bundle();
    b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
    n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b);
    select(n, caret, caret);
  }

  private static void select(AccessibilityNodeInfo n, int start, int end) {
    Bundle b = new Bundle();
    b.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start);
    b.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end);
    n.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, b);
  }
}
