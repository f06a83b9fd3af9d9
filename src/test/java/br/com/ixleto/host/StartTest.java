/*
 * Starts MainActivity and the HostService it launches under Robolectric, against a test Server on
 * a free port. It follows the status screen through registration, a viewer's request and its
 * acceptance by finding TextViews by their text. The second test checks that the generated
 * resource ids resolve to the expected resource names.
 */
package br.com.ixleto.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ixleto.app.R;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import telamove.stub.Server;

/** The start: the activity and the service it starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void showsIdCodeAndRequestAndAccepts() throws Exception {
    Server server = new Server(0, "ana@exemplo.com:segredo").start();
    Context ctx = RuntimeEnvironment.getApplication();
    // android_id is set before the activity and service are built.
    Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    // The server URL is stored in preferences under HostService.SERVER_URL before the activity
    // starts.
    new AndroidSupport.PrefsStore(ctx).put(HostService.SERVER_URL, "http://localhost:" + server.port() + "/");
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The activity's first start-for-result is answered with RESULT_OK and an empty Intent. After
    // that, it must have started the service.
    Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
    // The service is built from the Intent the activity started it with, then created and given
    // one start command.
    ServiceController<HostService> service =
        Robolectric.buildService(HostService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
    try {
      View root = a.findViewById(android.R.id.content);
      // The screen must show Online, then the formatted id, then the formatted access code
      // followed by its validity text.
      waitFor(root, "Online"::equals);
      waitFor(root, t -> t.equals("ID: " + HostState.formatId(HostState.publicId)));
      waitFor(root, t -> t.startsWith("Código de acesso: " + HostState.formatCode(HostState.code) + " (vale até"));
      // A viewer connects with the shown id and code, so a request line and an accept button must
      // appear.
      Net.post(Net.url(HostService.serverUrl(ctx), "/api/viewer/connect"),
          MiniJson.obj("publicId", HostState.publicId, "code", HostState.code, "viewer", "Bia"), null);
      waitFor(root, t -> t.startsWith("Bia pede acesso, de "));
      find(root, "Aceitar").performClick();
      // Accepting must switch the screen to the in-session text and leave no pending request.
      waitFor(root, "Em sessão com Bia"::equals);
      assertTrue(HostState.pending.isEmpty());
    } finally {
      // The service is destroyed and the server stopped even when a wait fails.
      service.destroy();
      server.stop();
    }
  }

  /**
   * Each generated id must resolve to its package, type and name.
   */
  @Test public void idsOfRNameTheirResources() {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    assertEquals("br.com.ixleto.app:mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher));
    assertEquals("br.com.ixleto.app:string/accessibility_description", res.getResourceName(R.string.accessibility_description));
    assertEquals("br.com.ixleto.app:string/accessibility_label", res.getResourceName(R.string.accessibility_label));
    assertEquals("br.com.ixleto.app:style/AppTheme", res.getResourceName(R.style.AppTheme));
    assertEquals("br.com.ixleto.app:xml/accessibility_service_config", res.getResourceName(R.xml.accessibility_service_config));
  }

  /**
   * Polls up to 200 times, sleeping 50 ms and running the main looper each round so posted UI
   * updates are applied. It then asserts that a match exists.
   */
  private static void waitFor(View root, Predicate<String> text) throws InterruptedException {
    for (int i = 0; i < 200 && find(root, text) == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(find(root, text) != null);
  }

  private static View find(View root, String text) {
    return find(root, text::equals);
  }

  /**
   * A depth-first search over the view tree that returns the first TextView whose text matches, or
   * null if none does.
   */
  private static View find(View v, Predicate<String> text) {
    if (v instanceof TextView && text.test(((TextView) v).getText().toString())) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }
}
