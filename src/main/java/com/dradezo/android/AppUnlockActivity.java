/*
 * Full-screen lock screen started by AppSecurity for a result. It checks the typed PIN or password
 * on a background thread through `AppSecurity.verify`, or it offers biometric unlock when that
 * flag is set. It returns RESULT_OK on success and RESULT_CANCELED on back. `busy` blocks
 * overlapping attempts, and `resumed` makes sure success is delivered only while the screen is
 * visible.
 */
package com.dradezo.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;

public final class AppUnlockActivity extends Activity {
  EditText password; TextView message; Button unlock;
  boolean busy = false, resumed = false;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Back gives a cancelled result, which makes AppSecurity close the main activity.
    getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        () -> { setResult(Activity.RESULT_CANCELED); finish(); });
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_VERTICAL); root.setPadding(64, 64, 64, 64); root.setBackgroundColor(0xFF000000);
    TextView title = new TextView(this); title.setText("Unlock DradeZo"); title.setTextSize(30);
    title.setTextColor(0xFFD600FF); root.addView(title);
    message = new TextView(this); message.setText("Enter your app PIN or password. Your notes and photo vault stays locked separately.");
    message.setTextColor(0xFFCCCCCC); message.setPadding(0, 30, 0, 30); root.addView(message);
    password = new EditText(this); password.setHint("App PIN or password"); password.setSingleLine(true);
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // The limit of 128 matches the longest password a credential accepts.
    password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)}); root.addView(password);
    unlock = new Button(this); unlock.setText("Unlock"); unlock.setAllCaps(false); root.addView(unlock);
    unlock.setOnClickListener(v -> unlock());
    password.setOnEditorActionListener((v, action, event) -> { unlock(); return true; });
    if (AppSecurity.prefs(this).getBoolean("biometrics", false)) {
      Button fingerprint = new Button(this); fingerprint.setText("Unlock with biometrics"); root.addView(fingerprint);
      // Ignored while a password check is running. Biometric success finishes only if the screen
      // is resumed, and errors are shown in the message line.
      fingerprint.setOnClickListener(v -> { if (!busy) AppBiometrics.authenticate(this, false,
          () -> { if (resumed) { setResult(Activity.RESULT_OK); finish(); } },
          text -> { message.setText(text); });
      });
    }
    setContentView(root);
  }

  @Override protected void onResume() { super.onResume(); resumed = true; }
  /**
   * `resumed` is cleared before super.onPause so that callbacks arriving during a pause already
   * see the screen as hidden.
   */
  @Override protected void onPause() { resumed = false; super.onPause(); }

  void unlock() {
    if (busy) return;
    long wait = AppSecurity.waitSeconds(this);
    if (wait > 0) { message.setText("Please wait " + wait + " seconds before trying again."); return; }
    // An empty input is rejected without using up an attempt. The field is cleared before the
    // check, so the password does not stay on screen.
    char[] entered = password.getText().toString().toCharArray(); if (entered.length == 0) {
      this.password.setError("Enter your app password"); return; } this.password.setText("");
    busy = true; unlock.setEnabled(false);
    // Key derivation is slow, so the check runs off the UI thread
    new Thread(() -> { boolean ok = false; String error = "Incorrect app password"; try { ok = AppSecurity.verify(this, entered); }
      catch (Exception e) { error = e.getMessage() == null ? "Could not unlock. Try again." : e.getMessage(); }
      finally { Arrays.fill(entered, '\0'); } boolean success = ok; String problem = error;
      // The result is dropped if the activity was destroyed during the check. If the screen is
      // paused, even a correct password must be entered again, although the check has already
      // reset the failure counter.
      runOnUiThread(() -> { if (!isDestroyed()) { busy = false; unlock.setEnabled(true);
        if (!resumed) { message.setText("Enter your password again when you return."); return; } if (success) { setResult(RESULT_OK); finish(); } else message.setText(problem); } });
    }).start();
  }
}
