/*
 * The launcher screen, built in code: it asks for screen capture and starts HostService with the
 * grant, then shows HostState (ID, access code, online, problem, alert, requests and sessions) and
 * refreshes on each change. Linking to an account and answering requests run off the main thread.
 */
package br.com.ixleto.host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;

public final class MainActivity extends Activity implements HostState.Listener {
  private static final int CAPTURE = 1;
  private LinearLayout status;
  private EditText email;
  private EditText password;
  private EditText mfaCode;
  private TextView linkResult;
  private volatile String mfaToken;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    status = new LinearLayout(this);
    status.setOrientation(LinearLayout.VERTICAL);
    root.addView(status);
    email = field(root, "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    password = field(root, "Senha", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    mfaCode = field(root, "Código", InputType.TYPE_CLASS_NUMBER);
    mfaCode.setVisibility(View.GONE);
    button(root, "Vincular à conta", v -> link());
    linkResult = text(root, "");
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    HostState.addListener(this);
    onHostStateChanged();
    if (HostService.agent == null) {
      startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
          .createScreenCaptureIntent(), CAPTURE);
    }
  }

  @Override protected void onDestroy() {
    HostState.removeListener(this);
    super.onDestroy();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request != CAPTURE) {
      return;
    }
    if (result != RESULT_OK) {
      HostState.problem = "Sem permissão para capturar a tela.";
      onHostStateChanged();
      return;
    }
    Intent i = new Intent(this, HostService.class)
        .putExtra(HostService.EXTRA_RESULT, result).putExtra(HostService.EXTRA_DATA, data);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(i);
    } else {
      startService(i);
    }
  }

  @Override public void onHostStateChanged() {
    status.removeAllViews();
    text(status, "ID: " + (HostState.publicId == 0 ? "—" : HostState.formatId(HostState.publicId)));
    text(status, "Código de acesso: " + HostState.formatCode(HostState.code) + (HostState.codeExpiresAt == 0
        ? "" : " (vale até " + DateFormat.getTimeFormat(this).format(new Date(HostState.codeExpiresAt)) + ")"));
    text(status, HostState.online ? "Online" : "Offline");
    if (HostState.problem != null) {
      text(status, HostState.problem);
    }
    if (HostState.alert != null) {
      text(status, HostState.alert);
    }
    Switch allow = new Switch(this);
    allow.setText("Permitir controle (desligado: só visualização)");
    allow.setChecked(HostState.allowInput);
    allow.setOnCheckedChangeListener((b, on) -> HostState.allowInput = on);
    status.addView(allow);
    if (InputAccessibilityService.get() == null) {
      button(status, "Ativar o controle remoto",
          v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
    }
    for (HostState.Request q : HostState.pending) {
      text(status, q.viewer + " pede acesso, de " + q.ip);
      button(status, "Aceitar", v -> answer(q, true));
      button(status, "Recusar", v -> answer(q, false));
    }
    for (HostState.Session s : HostState.sessions) {
      text(status, "Em sessão com " + s.viewer);
      button(status, "Encerrar", v -> background(() -> HostService.agent.end(s.sessionId)));
    }
    text(status, HostState.linkedAccount != null
        ? "Vinculado a " + HostState.linkedAccount : "Não vinculado a uma conta");
  }

  private void answer(HostState.Request q, boolean accept) {
    background(() -> {
      try {
        HostService.agent.answer(q, accept);
      } catch (java.io.IOException e) {
        HostState.alert = e.getMessage();
        HostState.changed();
      }
    });
  }

  /** E-mail and password, then the code when the server asks for one; then links the phone. */
  private void link() {
    String base = HostService.serverUrl(this);
    String e = email.getText().toString();
    String p = password.getText().toString();
    String c = mfaCode.getText().toString();
    background(() -> {
      String msg;
      boolean askCode = false;
      try {
        AccountLinker.Login l = mfaToken == null
            ? AccountLinker.login(base, e, p) : AccountLinker.verifyMfa(base, mfaToken, c);
        if (l.error != null) {
          msg = l.error;
        } else if (l.mfaRequired) {
          mfaToken = l.mfaToken;
          askCode = true;
          msg = "Digite o código enviado para o seu e-mail.";
        } else {
          mfaToken = null;
          msg = "Vinculado a " + HostService.agent.linkAccount(l.accessToken);
        }
      } catch (java.io.IOException ex) {
        msg = ex.getMessage();
      }
      String shown = msg;
      boolean code = askCode || mfaToken != null;
      runOnUiThread(() -> {
        linkResult.setText(shown);
        mfaCode.setVisibility(code ? View.VISIBLE : View.GONE);
      });
    });
  }

  private static void background(Runnable r) {
    new Thread(r, "host-ui").start();
  }

  private TextView text(LinearLayout parent, String s) {
    TextView t = new TextView(this);
    t.setText(s);
    parent.addView(t);
    return t;
  }

  private void button(LinearLayout parent, String label, View.OnClickListener l) {
    Button b = new Button(this);
    b.setText(label);
    b.setOnClickListener(l);
    parent.addView(b);
  }

  private EditText field(LinearLayout parent, String hint, int type) {
    EditText f = new EditText(this);
    f.setHint(hint);
    f.setInputType(type);
    parent.addView(f);
    return f;
  }
}
