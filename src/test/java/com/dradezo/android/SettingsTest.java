/*
 * Robolectric tests that drive the app through AppDriver by pressing labelled buttons and typing
 * into labelled fields, then check what reaches storage, toasts, the alarm manager and the
 * notification manager. Most tests start from settingsWithDebt, and the Pro test starts from a
 * fresh driver. Persisted data is read through d.stored(), the saved JSON with a "ledger" object,
 * and live data through d.a.ledger(), so a test can require both to change. Alarms are told apart
 * by the "key" extra on each PendingIntent: "all" for the default reminder, "backup", and
 * "person-" plus a contact id.
 */
package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Backups & data: encrypted backup and restore, reset, reminders, and the Pro access page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric's application context, through which the helpers below reach the shadowed alarm
     * and notification services.
     */
    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the app with one person who owes 10.00, then opens My profile → Backups & data. */
    static AppDriver settingsWithDebt(String name) {
        // The returned driver is already on Backups & data, so callers press settings buttons at
        // once. The 10.00 entry leaves an unsettled tab, which settledTabGetsNoReminder later pays
        // off.
        AppDriver d = AppDriver.withPerson(name);
        d.press("Add entry").type("Amount", "10").press("Save entry");
        return d.press("My profile").press("Backups & data");
    }

    static Spinner spinner(AppDriver d) {
        // Returns the first Spinner in view order, so setSelection(n) acts on the first choice
        // list shown. Failing prints the current screen to make a layout change easy to diagnose.
        for (View v : d.views()) if (v instanceof Spinner s) return s;
        throw new AssertionError("No choice list:\n" + d.screen());
    }

    /** The backup is written where the user chose; a wrong password replaces nothing; the right one restores. */
    @Test public void backupAndRestore() throws Exception {
        AppDriver d = settingsWithDebt("Alice");
        // The two entries match, but "short" is under eight characters, so the dialog stays open
        // with an error on the password field and no document is requested.
        d.press("Save encrypted backup").type("Backup password", "short").type("Confirm password", "short").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Use 8–128 characters and matching confirmation", d.field("Backup password").getError().toString());
        d.type("Backup password", "backup pass 1").type("Confirm password", "backup pass 1").answer(AlertDialog.BUTTON_POSITIVE);
        // d.picked answers the pending ACTION_CREATE_DOCUMENT as the system picker would, handing
        // back this cache file's URI as the save target.
        File file = new File(app().getCacheDir(), "chosen.owetrailbackup");
        d.picked(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file));
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assertTrue(file.length() > 0);
        // The name typed into the ledger must not appear in the written text, so the backup is not
        // stored as readable JSON.
        assertFalse(Files.readString(file.toPath()).contains("Alice"));
        assertTrue(d.screen(), d.shows("Last backup saved"));

        // Adding Bob makes the live data differ from the backup (2 contacts against 1), so the
        // contact count shows whether a restore replaced anything.
        d.press("People").press("+ Add person").type("Name", "Bob").answer(AlertDialog.BUTTON_POSITIVE);
        d.press("My profile").press("Backups & data").press("Choose backup to restore");
        d.picked(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file));
        d.type("Backup password", "wrong password").answer(AlertDialog.BUTTON_POSITIVE);
        // The error is polled through waitFor, so it may arrive after the dialog answer returns.
        d.waitFor("refusal", () -> d.field("Backup password").getError() != null);
        assertTrue(d.field("Backup password").getError().toString().startsWith("Could not unlock this backup"));
        // The refused password left both contacts in place.
        assertEquals(2, d.a.ledger().getJSONArray("contacts").length());
        d.type("Backup password", "backup pass 1").press("Unlock and review");
        // The review counts come from the unlocked backup: the one person and one entry made by
        // settingsWithDebt.
        assertTrue(d.screen(), d.shows("1 people · 1 entries"));
        d.press("Replace this phone’s data").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        // Both the stored JSON and the live ledger are checked, so the restore must persist as
        // well as update memory; Bob is gone, leaving a count of 1.
        assertEquals("Alice", d.stored().getJSONObject("ledger").getJSONArray("contacts").getJSONObject(0).getString("name"));
        assertEquals(1, d.a.ledger().getJSONArray("contacts").length());
    }

    /** Only the exact word RESET erases the data, app lock included. */
    @Test public void resetNeedsExactWord() throws Exception {
        AppDriver d = settingsWithDebt("Alice");
        // An app lock is set first so the test can show that reset removes it as well.
        d.press("App password").press("Set app PIN or password").type("New app PIN or password", "123456").type("Confirm new app password", "123456").press("Save password");
        d.press("Back to settings").press("Reset app…").type("Type RESET", "reset").answer(AlertDialog.BUTTON_POSITIVE);
        // Lower-case "reset" is refused, so the match is case-sensitive, and the stored contact
        // count stays at 1.
        assertEquals("Type RESET to confirm", d.field("Type RESET").getError().toString());
        assertEquals(1, d.stored().getJSONObject("ledger").getJSONArray("contacts").length());
        d.type("Type RESET", "RESET").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("App reset", ShadowToast.getTextOfLatestToast());
        assertEquals(0, d.stored().getJSONObject("ledger").getJSONArray("contacts").length());
        assertTrue(d.screen(), d.shows("No people yet"));
        assertFalse("the app lock goes with the data", d.a.security.enabled());
        // The safety code shown after reset must be the same after a restart, so it is saved
        // rather than made anew on each launch.
        String code = PersonDealingsTest.codeOn(d.press("My profile").press("My safety code"));
        assertEquals(code, PersonDealingsTest.codeOn(d.restart().press("My profile").press("My safety code")));
    }

    static ShadowAlarmManager alarms() { return shadowOf(app().getSystemService(AlarmManager.class)); }

    /**
     * Matches each scheduled alarm's saved intent by its "key" extra. A null return lets tests
     * assert that an alarm is absent.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(String key) {
        for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms())
            if (shadowOf(s.operation).getSavedIntent().getStringExtra("key").equals(key)) return s;
        return null;
    }

    /** The default reminder and its time are saved, scheduled, delivered as a notification, and rescheduled after boot. */
    @Test public void defaultReminderDeliveredAndRescheduledAfterBoot() throws Exception {
        AppDriver d = settingsWithDebt("Alice");
        d.press("Tab reminders");
        // Index 2 of the default-reminder list; the stored value checked below shows it saves
        // "weekly".
        spinner(d).setSelection(2);
        d.press("Reminder time · 09:00");
        // Sets 18:30 in the time picker. The positive answer confirms the picker, and Save then
        // stores the reminder.
        d.showing(TimePickerDialog.class).updateTime(18, 30);
        d.answer(AlertDialog.BUTTON_POSITIVE).press("Save");
        assertEquals("Reminder saved", ShadowToast.getTextOfLatestToast());
        JSONObject ledger = d.stored().getJSONObject("ledger");
        assertEquals("weekly", ledger.getString("reminderDefault"));
        // Only the hour is read from storage; the minute is checked through the alarm's trigger
        // time.
        assertEquals(18, ledger.getInt("reminderHour"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm("all").getTriggerAtMs());
        // Compares minutes since midnight in local time, so 18 × 60 + 30 = 1110 requires both the
        // hour and the minute to match.
        assertEquals(18 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // The trigger must lie after the current time, so no time already past is scheduled.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // Granting POST_NOTIFICATIONS lets the receiver post; sending the PendingIntent stands for
        // the alarm firing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarm("all").operation.send();
        d.settle();
        List<Notification> posted = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Review your outstanding tabs that use your default reminder.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Cancelling the alarm clears it as a reboot would. The boot broadcast, limited to the
        // app's package, must then schedule "all" again from the saved settings.
        app().getSystemService(AlarmManager.class).cancel(alarm("all").operation);
        assertNull(alarm("all"));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        d.settle();
        assertNotNull(alarm("all"));
    }

    /** A person's own cadence replaces the shared default alarm; the backup reminder counts from the anchor. */
    @Test public void personAndBackupReminders() throws Exception {
        AppDriver d = settingsWithDebt("Alice");
        d.press("People").press("Open Alice").press("Open person profile").press("Reminders for this person");
        // In this person list, index 2 saves "daily", while in the default list "daily" is index
        // 1, so the two lists are ordered differently.
        spinner(d).setSelection(2);
        d.press("Save");
        String id = d.a.ledger().getJSONArray("contacts").getJSONObject(0).getString("id");
        assertEquals("daily", d.stored().getJSONObject("ledger").getJSONArray("contacts").getJSONObject(0).getString("reminderCadence"));
        assertNotNull(alarm("person-" + id));
        // With the only unsettled tab on its own cadence, no shared "all" alarm remains scheduled.
        assertNull(alarm("all"));

        // The backup reminder starts at 0 days. Choosing 7 stores backupReminderDays and schedules
        // the "backup" alarm.
        d.press("Backup reminder · 0 days").pressItem("7 days");
        JSONObject ledger = d.stored().getJSONObject("ledger");
        assertEquals(7, ledger.getInt("backupReminderDays"));
        // The trigger is the stored anchor, converted by MainActivity.millis, plus 7 × 86,400,000
        // ms, exactly seven days. It is counted from that anchor, not from the current time.
        assertEquals(MainActivity.millis(ledger.getDouble("backupReminderAnchor")) + 7 * 86_400_000L, alarm("backup").getTriggerAtMs());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarm("backup").operation.send();
        d.settle();
        // The backup notification is looked up by tag "backup" and id 1.
        Notification posted = shadowOf(app().getSystemService(NotificationManager.class)).getNotification("backup", 1);
        assertEquals("Consider saving a fresh encrypted DradeZo backup.", posted.extras.getString(Notification.EXTRA_TEXT));
        // Delivery uses up the backup alarm while the person alarm stays scheduled.
        assertNull("a delivered backup reminder is not set again", alarm("backup"));
        assertNotNull(alarm("person-" + id));
    }

    /** Rule: a settled tab gets no reminder. */
    @Test public void settledTabGetsNoReminder() throws Exception {
        AppDriver d = settingsWithDebt("Alice");
        // Paying the full 10 brings Alice's balance to zero, so her tab is settled.
        d.press("People").press("Open Alice").press("Record payment").type("Amount", "10").press("Save entry");
        d.press("My profile").press("Backups & data").press("Tab reminders");
        spinner(d).setSelection(1);
        d.press("Save");
        // The default is still saved as "daily", yet no alarm of any key is scheduled, since no
        // unsettled tab exists.
        assertEquals("daily", d.a.ledger().getString("reminderDefault"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** The free edition shows a request built from the saved binding; a made-up code is refused and nothing saved. */
    @Test public void proPageRefusesMadeUpCode() throws Exception {
        AppDriver d = new AppDriver().start();
        d.press("My profile").press("View Pro access");
        assertTrue(d.screen(), d.shows("Free edition"));
        JSONObject owner = d.stored().getJSONObject("ledger").getJSONObject("ownerProfile");
        // The request is computed here from the stored owner profile and must equal what the page
        // copies to the clipboard.
        String request = ProAccess.request(owner);
        assertEquals(request, d.press("Copy unlock request").clipboard());
        d.press("Show unlock request QR");
        assertTrue(d.screen(), d.shows("Pro unlock request"));

        d.restart();
        // The request is unchanged after a restart, so the binding it is built from is persisted.
        assertEquals("same request after a restart", request, d.press("My profile").press("View Pro access").press("Copy unlock request").clipboard());
        String[] parts = ProLicense.parseRequest(request);
        byte[] signature = new byte[384]; signature[1] = 7;
        // The made-up code has the expected shape: PREFIX, then base64url of DOMAIN and the two
        // request parts joined by "|" with the first part repeated last, a dot, and a base64url
        // signature of 384 mostly zero bytes. It passes the format step, so its refusal comes from
        // verification.
        String madeUp = ProLicense.PREFIX + b64(String.join("|", ProLicense.DOMAIN, parts[0], parts[1], parts[0]).getBytes(StandardCharsets.US_ASCII)) + "." + b64(signature);
        d.type("Paste your APK Pro unlock code", madeUp).press("Accept code & unlock Pro");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("This unlock code could not be verified."));
        // "hello" fails earlier, at the completeness check, which gives a different message.
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Paste your APK Pro unlock code", "hello").press("Accept code & unlock Pro");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Paste the complete APK Pro unlock code."));
        // Neither refusal writes an apkProLicense key to the owner profile.
        assertFalse(d.stored().getJSONObject("ledger").getJSONObject("ownerProfile").has("apkProLicense"));
        assertTrue(d.screen(), d.shows("Free edition"));
    }

    /**
     * Encodes with the URL-safe alphabet and no '=' padding, as used for both parts of the made-up
     * code.
     */
    static String b64(byte[] data) { return Base64.getUrlEncoder().withoutPadding().encodeToString(data); }
}
