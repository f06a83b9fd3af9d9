/*
 * Checks under Robolectric that the app's package name and label load, and how HostState formats
 * ids and codes for display.
 */
package br.com.ixleto.host;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources load under Robolectric, and the screen's id and code groupings. */
@RunWith(RobolectricTestRunner.class)
public class HostStateTest {

  @Test public void resourcesAndDisplayFormats() {
    Context ctx = RuntimeEnvironment.getApplication();
    assertEquals("br.com.ixleto.app", ctx.getPackageName());
    assertEquals("TelaMove", ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString());
    // A 9-digit id is split into groups of three, a 5-digit id stays whole, and an 8-character
    // code splits into two groups of four.
    assertEquals("123 456 789", HostState.formatId(123456789L));
    assertEquals("12345", HostState.formatId(12345L));
    assertEquals("ABCD 1234", HostState.formatCode("ABCD1234"));
  }
}
