/*
 * Robolectric tests of the app lock, driving MainActivity through AppDriver. Each test sets a PIN
 * on the profile screens, then pauses and stops the activity controller to mimic leaving, restarts
 * it, and builds AppUnlockActivity from the intent MainActivity started for result. Passwords
 * typed there are checked by looking at the unlock screen's message, AppSecurity's prefs
 * ("failures", "credential") and toasts. The unlock screen only sets its own result, so tests hand
 * RESULT_OK back to MainActivity themselves. Biometric tests switch the shadow BiometricManager
 * and complete prompts through VaultTest.Prompt.
 */
package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

/** App lock set, asked for on return, lockout after failures, change, remove, biometrics. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /** Starts the app and sets the app lock from My profile → Backups & data → App password. */
    static AppDriver locked(String pin) {
        AppDriver d = new AppDriver().start();
        // The driver stays on the App password screen after saving, so changeAndRemove can press
        // its change and turn-off buttons straight away.
        d.press("My profile").press("Backups & data").press("App password").press("Set app PIN or password");
        d.type("New app PIN or password", pin).type("Confirm new app password", pin).press("Save password");
        assertEquals("App password saved", ShadowToast.getTextOfLatestToast());
        return d;
    }

    /** Leaves the app and returns: the cover shows and AppSecurity asks for the unlock screen, which is opened. */
    static AppUnlockActivity leaveAndReturn(AppDriver d) {
        // The "DradeZo locked" cover must already show once the activity stops, before any return.
        d.controller.pause().stop();
        assertTrue(d.screen(), d.shows("DradeZo locked"));
        d.controller.restart().resume();
        d.settle();
        // peek leaves the started intent queued, so tests can still take it with
        // getNextStartedActivityForResult and reply to it.
        Intent asked = shadowOf(d.a).peekNextStartedActivityForResult().intent;
        assertEquals(AppUnlockActivity.class.getName(), asked.getComponent().getClassName());
        // Robolectric does not launch started activities, so the unlock screen is built by hand
        // from the intent that was asked for.
        return Robolectric.buildActivity(AppUnlockActivity.class, asked).setup().get();
    }

    static void enter(AppDriver d, AppUnlockActivity u, String password) {
        u.password.setText(password);
        u.unlock.performClick();
        // waitFor idles the main looper until busy clears, so the outcome of the check is in place
        // before the caller asserts.
        d.waitFor("unlock check", () -> !u.busy);
    }

    /**
     * The shadow lets a test decide whether the device reports that biometrics can authenticate.
     */
    static ShadowBiometricManager biometrics() { return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)); }

    /** Presses the view labelled so on a screen other than MainActivity. */
    static void press(Activity screen, String label) {
        List<View> all = new ArrayList<>();
        AppDriver.collect(screen.getWindow().getDecorView(), all);
        // Only an exact label matches here, unlike AppDriver.find, which also accepts a prefix.
        for (View v : all) if (label.equals(AppDriver.label(v))) { assertTrue(v.performClick()); return; }
        throw new AssertionError("No " + label);
    }

    /** With a PIN set, returning to the app shows the unlock screen; a wrong PIN is refused, the right one unlocks. */
    @Test public void lockAskedOnReturnAndUnlocks() throws Exception {
        AppDriver d = locked("123456");
        AppUnlockActivity u = leaveAndReturn(d);
        enter(d, u, "654321");
        assertEquals("Incorrect app password", u.message.getText().toString());
        // One wrong attempt is recorded as a count of 1 in the prefs.
        assertEquals(1, AppSecurity.prefs(u).getInt("failures", 0));
        enter(d, u, "123456");
        assertTrue(u.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        // Delivering RESULT_OK under the UNLOCK request code is what removes the cover and clears
        // the failure count.
        ShadowActivity.IntentForResult asked = shadowOf(d.a).getNextStartedActivityForResult();
        assertEquals(AppSecurity.UNLOCK, asked.requestCode);
        shadowOf(d.a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        d.settle();
        assertFalse(d.screen(), d.shows("DradeZo locked"));
        assertFalse(AppSecurity.prefs(u).contains("failures"));
    }

    /** The fifth failure starts a one-minute wait in which even the right password is refused. */
    @Test public void fiveFailuresLockOut() throws Exception {
        AppDriver d = locked("123456");
        AppUnlockActivity u = leaveAndReturn(d);
        for (int i = 1; i <= 5; i++) {
            enter(d, u, "000000");
            // waitSeconds stays 0 after attempts 1 to 4 and becomes 60 after attempt 5.
            assertEquals(i < 5 ? 0 : 60, AppSecurity.waitSeconds(u));
        }
        // During the wait even the right PIN leaves the unlock screen open.
        enter(d, u, "123456");
        assertFalse(u.isFinishing());
        assertEquals("Please wait 60 seconds before trying again.", u.message.getText().toString());
    }

    /** A change needs the current password and a valid matching new one; biometrics need the device's; turning off needs the password. */
    @Test public void changeAndRemove() throws Exception {
        AppDriver d = locked("123456");
        // "12345" has five digits, one short of the 6-digit PIN minimum, so the error is set on
        // the new-password field.
        d.press("Change app PIN or password").type("Current app password", "123456").type("New app PIN or password", "12345").type("Confirm new app password", "12345").press("Save password");
        assertEquals("Use a matching 6–12 digit PIN or 12–128 character password", d.field("New app PIN or password").getError().toString());
        d.type("Current app password", "999999").type("New app PIN or password", "24681357").type("Confirm new app password", "24681357").press("Save password");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Incorrect app password"));
        // Dismissing the error dialog keeps the new and confirm fields filled, so only the current
        // password is typed again.
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Current app password", "123456").press("Save password");
        assertEquals("App password saved", ShadowToast.getTextOfLatestToast());
        String credential = AppSecurity.prefs(d.a).getString("credential", null);
        // The stored credential must accept the new password and reject the old one.
        assertTrue(AppSecurity.matches(credential, "24681357".toCharArray()));
        assertFalse(AppSecurity.matches(credential, "123456".toCharArray()));
        // With biometrics unavailable, enabling them only shows a toast.
        biometrics().setCanAuthenticate(false);
        d.press("Enable Face ID / fingerprint");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Biometrics unavailable"));

        d.press("Turn off app lock").type("Current app password", "24681357").press("Turn off");
        assertEquals("App password turned off", ShadowToast.getTextOfLatestToast());
        assertFalse(d.a.security.enabled());
        assertTrue(d.screen(), d.shows("App lock is off"));
    }

    /** Enrolment succeeds after the prompt; next time the unlock screen opens with biometrics; a new password turns them off. */
    @Config(shadows = VaultTest.Prompt.class)
    @Test public void biometricsEnabledThenUnlock() throws Exception {
        // Biometrics are made available before the PIN is set and enrolment is pressed.
        biometrics().setCanAuthenticate(true);
        AppDriver d = locked("123456");
        d.press("Enable Face ID / fingerprint");
        // succeed completes the shown prompt; settle then runs its callback, which shows the
        // toast.
        VaultTest.Prompt.succeed();
        d.settle();
        assertEquals("Biometric unlock enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("Turn off biometric unlock"));

        AppUnlockActivity u = leaveAndReturn(d);
        press(u, "Unlock with biometrics");
        VaultTest.Prompt.succeed();
        d.settle();
        assertTrue(u.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        // As on a password unlock, the result is handed back to MainActivity by the test.
        shadowOf(d.a).receiveResult(shadowOf(d.a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        d.settle();

        // Saving a new password turns biometric unlock off: the enable button returns and the
        // keystore alias is deleted.
        d.press("Change app PIN or password").type("Current app password", "123456").type("New app PIN or password", "24681357").type("Confirm new app password", "24681357").press("Save password");
        assertTrue(d.screen(), d.shows("Enable Face ID / fingerprint"));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore"); keys.load(null);
        assertFalse(keys.containsAlias(AppBiometrics.alias(d.a)));
    }
}
