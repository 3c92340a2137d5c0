/*
 * Controls the app lock for MainActivity. It stores a salted password verifier in private
 * preferences, counts failed attempts with a timed lockout, and covers the window whenever the app
 * is locked. `foreground`, `background` and `result` form a cycle: leaving the app clears
 * `authorized` and shows the cover. Returning launches AppUnlockActivity once, and its result
 * either runs queued actions or closes the app. `settings` and `configure` build the screens that
 * set, change or remove the credential, or toggle biometrics. Any credential change also wipes the
 * biometric key.
 */
package com.dradezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

final class AppSecurity {
  static final String PREFS = "app-security";
  /**
   * Request code that lets `result` recognise the unlock activity's reply among other activity
   * results.
   */
  static final int UNLOCK = 480;
  final MainActivity activity;
  View cover;
  /**
   * `requesting` stops a second unlock activity from starting while one is already open.
   * `foregroundActive` and `authorized` are re-checked in async callbacks, because the app may
   * have been backgrounded meanwhile.
   */
  boolean authorized = false, requesting = false, foregroundActive = false;
  final ArrayList<Runnable> pending = new ArrayList<>();

  AppSecurity(MainActivity activity) { this.activity = activity; }
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
  boolean enabled() { return prefs(activity).contains("credential"); }

  /**
   * Derives the key from the password and salt, then hashes a fixed label together with that key.
   * Only this hash is stored. The derived key is zeroed even if hashing throws.
   */
  static byte[] verifier(char[] password, byte[] salt) throws Exception {
    byte[] key = PortableCrypto.key(password, salt);
    try {
      return MessageDigest.getInstance("SHA-256").digest(PortableCrypto.concat("DradeZo Android app lock v1".getBytes(StandardCharsets.UTF_8), key));
    } finally { Arrays.fill(key, (byte) 0); }
  }

  /**
   * Rejects out-of-range credentials before any derivation. The result is a version-1 JSON object
   * holding a fresh 16-byte salt and the verifier, both base64-encoded.
   */
  static String credential(char[] password) throws Exception {
    WireModel.require(PortableCrypto.validVaultCredential(new String(password)), "Use a 6–12 digit PIN or a password of 12–128 characters");
    byte[] salt = PortableCrypto.random(16);
    return WireModel.obj("version", 1, "salt", PortableCrypto.b64(salt), "verifier", PortableCrypto.b64(verifier(password, salt))).toString();
  }

  static boolean matches(String credential, char[] password) throws Exception {
    JSONObject o = new JSONObject(credential);
    WireModel.require(o.getInt("version") == 1, "Unsupported app lock");
    byte[] actual = verifier(password, PortableCrypto.bytes(o, "salt"));
    // The comparison does not exit early, so the time taken does not show how many leading bytes
    // matched.
    try { return MessageDigest.isEqual(actual, PortableCrypto.bytes(o, "verifier")); }
    finally { Arrays.fill(actual, (byte) 0); }
  }

  static long waitSeconds(Context c) {
    long at = prefs(c).getLong("retryAt", 0), now = System.currentTimeMillis();
    // Rounds up to whole seconds. A retryAt 1 ms ahead gives (1+999)/1000 = 1, 60000 ms ahead
    // gives 60, and a stored 0 or a past time gives 0.
    return Math.max(0, (at - now + 999) / 1000);
  }

  static boolean verify(Context c, char[] password) throws Exception {
    WireModel.require(waitSeconds(c) == 0, "Please wait " + waitSeconds(c) + " seconds before trying again");
    String credential = prefs(c).getString("credential", null);
    // With no stored credential, any input is accepted, so an unlocked app never blocks.
    if (credential == null) return true;
    boolean ok = matches(credential, password);
    // From the fifth failed attempt on, further attempts are blocked for a minute
    var editor = ok ? prefs(c).edit().remove("failures").remove("retryAt")
        : prefs(c).edit().putInt("failures", Math.min(20, prefs(c).getInt("failures", 0) + 1))
          .putLong("retryAt", prefs(c).getInt("failures", 0) + 1 >= 5 ? System.currentTimeMillis() + 60_000 : 0);
    // Worked example: with 4 stored failures, a wrong password stores 5 and sets retryAt to now +
    // 60 s. With 2 failures it stores 3 and retryAt 0, meaning no wait. The count is capped at 20,
    // and success removes both keys.
    editor.commit();
    return ok;
  }

  void afterUnlock(Runnable r) {
    // Runs the action at once when no lock is set or the user is already unlocked. Otherwise it
    // queues the action until `result` reports success.
    if (!enabled() || authorized) r.run();
    else { pending.add(r); foreground(); }
  }

  void foreground() {
    foregroundActive = true;
    if (enabled() && !authorized) {
      showCover();
      // The cover is shown on every call, but the unlock activity is started only once per pending
      // request.
      if (!requesting) {
        requesting = true;
        activity.startActivityForResult(new Intent(activity, AppUnlockActivity.class), UNLOCK);
      }
    }
  }

  void background() {
    foregroundActive = false;
    // Dropping authorization here forces a new unlock the next time `foreground` runs.
    if (enabled()) { authorized = false; showCover(); }
  }

  void showCover() {
    // FLAG_SECURE is added on every call, so screenshots and previews stay hidden even if the
    // cover already exists.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (cover != null) return;
    LinearLayout frame = new LinearLayout(activity);
    frame.setOrientation(LinearLayout.VERTICAL); frame.setGravity(Gravity.CENTER);
    frame.setBackgroundColor(0xFF000000); frame.setClickable(true); frame.setFocusableInTouchMode(true);
    activity.label(frame, "DradeZo locked", 24, activity.purple);
    cover = frame;
    ((ViewGroup) activity.getWindow().getDecorView()).addView(cover, new ViewGroup.LayoutParams(-1, -1));
    // Hides the real content from accessibility services while the locked cover sits on top.
    activity.findViewById(android.R.id.content).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
  }

  void clearCover() {
    if (cover != null) { ((ViewGroup) cover.getParent()).removeView(cover); cover = null; }
    // Restores accessibility according to `detailsHidden`, so unlocking does not expose content
    // that the activity keeps hidden for its own reasons.
    activity.findViewById(android.R.id.content).setImportantForAccessibility(activity.detailsHidden
        ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
  }

  boolean result(int request, int resultCode) {
    if (request != UNLOCK) return false;
    requesting = false;
    if (resultCode == Activity.RESULT_OK) {
      authorized = true; clearCover();
      // Copies the queue and clears it before running the actions, so an action that queues more
      // work does not change the list while it is being looped over.
      ArrayList<Runnable> actions = new ArrayList<>(pending); pending.clear();
      for (Runnable a : actions) a.run();
    } else { pending.clear(); activity.finish(); }
    return true;
  }

  /**
   * Wipes the biometric key, every app-security preference and the cover, leaving the app
   * unlocked.
   */
  void reset() { AppBiometrics.clear(activity); prefs(activity).edit().clear().commit(); authorized = true; clearCover(); activity.updateSecureFlag(); }

  void settings() {
    FeatureScreens f = activity.features; f.page("App security");
    boolean on = enabled();
    activity.label(activity.body, on ? "App lock is on" : "App lock is off", 22, Color.WHITE);
    f.info(activity.body, "When enabled, your PIN, password or enabled biometrics are required when opening DradeZo or returning from another app. Your vault keeps its separate lock. App screens are hidden from screenshots and recent-app previews while app lock is on.");
    activity.button(activity.body, on ? "Change app PIN or password" : "Set app PIN or password", () -> configure(false));
    if (on) {
      activity.button(activity.body, prefs(activity).getBoolean("biometrics", false)
          ? "Turn off biometric unlock" : "Enable Face ID / fingerprint", () -> {
        boolean enabled = prefs(activity).getBoolean("biometrics", false);
        if (enabled) { AppBiometrics.clear(activity); settings(); return; }
        // The flag is saved only if the user is still unlocked and in the foreground when
        // enrollment succeeds. A result that arrives after leaving the app is ignored.
        AppBiometrics.authenticate(activity, true, () -> { if (authorized && foregroundActive) {
          prefs(activity).edit().putBoolean("biometrics", true).commit(); settings(); activity.toast("Biometric unlock enabled"); } },
          message -> activity.toast(message));
      });
      activity.button(activity.body, "Turn off app lock", () -> configure(true));
    }
    f.info(activity.body, "This password belongs to this phone and is not included in backups. There is no password recovery. Keep an encrypted backup and its separate password somewhere safe. App lock controls access to the app; Android protects local storage and the vault has its own encryption.");
    activity.button(activity.body, "Back to settings", f.settings::open);
  }

  void configure(boolean remove) {
    FeatureScreens f = activity.features; boolean on = enabled();
    LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
    EditText current = on ? f.settings.password(form, "Current app password") : null;
    Spinner mode = remove ? null : CredentialChoice.add(activity, form);
    EditText next = remove ? null : f.settings.password(form, "New app PIN or password");
    EditText confirm = remove ? null : f.settings.password(form, "Confirm new app password");
    if (!on) f.info(form, "Remember this password. There is no recovery. Keep an encrypted backup before enabling the lock.");
    AlertDialog d = new AlertDialog.Builder(activity)
        .setTitle(remove ? "Turn off app lock?" : on ? "Change app PIN or password" : "Protect DradeZo")
        .setView(form).setNegativeButton("Cancel", null)
        .setPositiveButton(remove ? "Turn off" : "Save password", null).create();
    // The click listener is replaced after the dialog is shown, so a validation error keeps the
    // dialog open instead of closing it automatically.
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (!remove && (!CredentialChoice.valid(mode, next.getText().toString()) || !next.getText().toString().equals(confirm.getText().toString()))) {
        next.setError("Use a matching 6–12 digit PIN or 12–128 character password"); return;
      }
      // The text is copied into char arrays so both passwords can be zeroed once the work
      // finishes.
      char[] currentPassword = current == null ? new char[0] : current.getText().toString().toCharArray();
      char[] newPassword = next == null ? new char[0] : next.getText().toString().toCharArray();
      f.work("Updating app protection…", () -> {
        try { if (on) WireModel.require(verify(activity, currentPassword), "Incorrect app password");
          return remove ? "" : credential(newPassword); }
        finally { Arrays.fill(currentPassword, '\0'); Arrays.fill(newPassword, '\0'); }
      }, credential -> { if (!foregroundActive || (on && !authorized)) { activity.toast("Unlock DradeZo and try the change again"); return; }
        // Removing clears every key, including the biometric flag and the failure counter. Saving
        // a new credential resets the counter, and the check above stops saving if the user locked
        // the app while the work ran.
        boolean saved = (remove ? prefs(activity).edit().clear()
            : prefs(activity).edit().putString("credential", credential).remove("failures").remove("retryAt")).commit();
        if (!saved) { activity.error("Not saved", new Exception("App protection could not be saved. Try again.")); return; }
        // After any successful change the biometric key is deleted, so biometrics must be enabled
        // again for the new credential.
        AppBiometrics.clear(activity);
        authorized = true; activity.updateSecureFlag(); d.dismiss(); settings();
        activity.toast(remove ? "App password turned off" : "App password saved"); });
    }));
    d.show();
  }

}
