/*
 * Sends viewer input through A11yInput into InputAccessibilityService under Robolectric and checks
 * what reaches Android: dispatched gestures, actions on the focused editable node, global actions
 * and the messages returned for refused actions. Each test starts with a connected service whose
 * active-window root is a focused editable field holding "ab" with the caret after the first
 * character. Tests idle the main looper before asserting.
 */
package br.com.ixleto.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The viewer's input through A11yInput and the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
  private final A11yInput input = new A11yInput();
  private InputAccessibilityService service;
  private ShadowAccessibilityService shadow;
  private AccessibilityNodeInfo field;

  @Before public void connect() {
    service = Robolectric.setupService(InputAccessibilityService.class);
    // The connection callback is invoked by hand after setupService.
    service.onServiceConnected();
    shadow = shadowOf(service);
    field = AccessibilityNodeInfo.obtain();
    field.setEditable(true);
    field.setFocused(true);
    field.setText("ab");
    // A collapsed selection at 1 puts the caret between a and b.
    field.setTextSelection(1, 1);
    shadow.setRootInActiveWindow(field);
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the actions performed on the field node, in order, with their argument bundles.
   */
  private List<android.util.Pair<Integer, android.os.Bundle>> edits() {
    return ((ShadowAccessibilityNodeInfo) org.robolectric.shadow.api.Shadow.extract(field))
        .getPerformedActionsWithArgs();
  }

  @Test public void clickTypeAndActions() {
    assertTrue(input.available());
    input.mouseMove(0.5f, 0.5f);
    input.mouseButton(0, true);
    input.mouseButton(0, false);
    input.key(65, true);
    input.key(65, false);
    input.typeText("xy");
    input.key(8, true);
    // action(11) returns no message. By the end, HOME is the one global action recorded.
    assertNull(input.action(11));
    idle();
    // The move, press and release together make exactly one gesture.
    assertEquals(1, shadow.getGesturesDispatched().size());
    List<android.util.Pair<Integer, android.os.Bundle>> e = edits();
    // A press types 'a' at the caret; the release types nothing.
    assertEquals("aab", e.get(0).second.getCharSequence(
        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    // Six node actions are recorded in all, and the backspace edit is the fifth.
    assertEquals(6, e.size());
    // Backspace deletes the character before the caret (the recorded node keeps "ab", caret 1).
    assertEquals("b", e.get(4).second.getCharSequence(
        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadow.getGlobalActionsPerformed());
  }

  @Test public void modifiersButtonsAndRefusedActions() {
    // With key 17 held, key 65 becomes a selection action that ends at 2, the length of "ab",
    // instead of typing.
    input.key(17, true);
    input.key(65, true);
    // Mouse button 1 gives the global BACK action rather than a gesture.
    input.mouseButton(1, true);
    idle();
    assertEquals(AccessibilityNodeInfo.ACTION_SET_SELECTION, (int) edits().get(0).first);
    assertEquals(2, edits().get(0).second.getInt(
        AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadow.getGlobalActionsPerformed());
    // Actions that cannot be performed return a message instead of null. 2 gets the remote-power
    // message, and the unknown 99 gets the no-such-action message.
    assertEquals("Reiniciar, desligar ou sair da conta não é possível de forma remota no celular.",
        input.action(2));
    assertEquals("Esta ação não existe no celular.", input.action(99));
  }

  /**
   * The first drag's opening segment completes. A release then leaves a closing segment
   * outstanding while a second press starts a new drag. Cancelling that closing segment must not
   * stop the second drag, so the later move still dispatches, for four gestures in all.
   */
  @Test public void dragStartedWhileTheLastOneEndsKeepsMoving() {
    List<ShadowAccessibilityService.GestureDispatch> g = shadow.getGesturesDispatched();
    input.mouseButton(0, true);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    g.get(0).callback().onCompleted(g.get(0).description());
    input.mouseButton(0, false);
    input.mouseButton(0, true);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    // Android cancels the closing segment of the first drag when the second one starts.
    g.get(1).callback().onCancelled(g.get(1).description());
    g.get(2).callback().onCompleted(g.get(2).description());
    input.mouseMove(0.8f, 0.8f);
    idle();
    assertEquals(4, shadow.getGesturesDispatched().size());
  }
}
