/*
 * Builds the settings page and its dialogs. Most actions read the current ledger JSON, change it
 * and pass it to installLedger, then call open() again so the labels show the new values. A backup
 * collects and checks a password, encrypts the ledger and vault envelope off the click handler,
 * saves the file, and then records lastBackupAt. A restore goes through chooseFile, read,
 * unlockBackup, restorePreview and then writeState. Passwords are held as char arrays that are
 * zeroed in finally blocks. Reset and restore change in-memory vault and ledger state only after
 * writeState reports success.
 */
package com.dradezo.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the two references set in the constructor, so every screen
 * re-reads the ledger when it is built or when an action fires.
 */
final class SettingsScreens {
  final FeatureScreens features;
  final MainActivity activity;

  SettingsScreens(FeatureScreens features) {
    this.features = features;
    this.activity = features.activity;
  }

  /**
   * Rebuilds the whole page each time it runs, which is how every handler below refreshes its
   * button labels after a successful installLedger.
   */
  void open() {
    features.attempt(() -> {
      features.page("Backups & data");
      LinearLayout importCard = activity.section("data-tools", "Import & cloud backups", "");
      activity.button(importCard, "Import bills from photo or notes",
          () -> new NotesImportScreen(features).open());
      activity.button(importCard, "Encrypted cloud backups",
          () -> new RelayCloudBackupScreen(features).open());

      LinearLayout securityCard = activity.section("settings-security", "App security",
          activity.security.enabled() ? "App password is on" : "Protect access with an app password");
      activity.button(securityCard, "App password", activity.security::settings);

      JSONObject root = activity.ledger();
      LinearLayout preferenceCard = activity.section("settings-preferences", "Currency & archiving", "");
      // When currencyCode is absent the label shows AUD; choosing a code only changes the label,
      // with a confirmation step before anything is written.
      activity.button(preferenceCard, "Currency · " + root.optString("currencyCode", "AUD"), () ->
          new AlertDialog.Builder(activity).setTitle("Ledger currency")
              .setItems(new String[] { "AUD", "USD", "NZD", "GBP", "EUR", "CAD", "SGD" }, (dialog, which) -> {
                // This must stay in the same order as the item list above, because the click index
                // picks the code from this array.
                String[] choices = { "AUD", "USD", "NZD", "GBP", "EUR", "CAD", "SGD" };
                String code = choices[which];
                new AlertDialog.Builder(activity).setTitle("Relabel amounts as " + code + "?")
                    .setMessage("Existing numbers will not change. This is not currency conversion. Shared updates in another currency will be rejected.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Relabel amounts", (confirmation, unused) -> features.attempt(() -> {
                      // Re-reads the ledger at confirm time instead of reusing root, so the write
                      // starts from the current state rather than the snapshot taken when the page
                      // was drawn.
                      JSONObject next = activity.ledger();
                      next.put("currencyCode", code);
                      if (activity.installLedger(next)) open();
                      return null;
                    }))
                    .show();
              })
              .show());

      // A missing setting counts as 6 months, and 0 means archiving is off, which the label shows
      // as "Off".
      int months = root.optInt("archiveAfterMonths", 6);
      activity.button(preferenceCard, "Archive after inactivity · " + (months == 0 ? "Off" : months + " months"), () -> {
        String[] labels = { "Off", "3 months", "6 months", "12 months", "24 months" };
        // Values run parallel to the labels by index; for example, tapping "12 months" gives which
        // = 3, which stores 12.
        int[] values = { 0, 3, 6, 12, 24 };
        new AlertDialog.Builder(activity).setTitle("Archive after inactivity").setItems(labels, (dialog, which) ->
            features.attempt(() -> {
              JSONObject next = activity.ledger();
              next.put("archiveAfterMonths", values[which]);
              // Runs on the edited copy before it is installed, so contacts that now pass the new
              // threshold are archived in the same write; choosing Off returns early and
              // unarchives nobody.
              archive(next);
              if (activity.installLedger(next)) open();
              return null;
            })).show();
      });
      features.info(preferenceCard, "Measured from the last dated entry or correction. Archived debts remain included in totals.");

      LinearLayout people = activity.section("settings-people", "Manage people", "");
      activity.button(people, "Manage people", this::people);
      activity.button(people, "Archived people", activity::archivedPeople);

      LinearLayout reminderCard = activity.section("settings-reminders", "Reminders", "");
      activity.button(reminderCard, "Tab reminders", () -> reminder(null));

      // Shown only when lastBackupAt exists; its stored double is formatted by Documents.date.
      features.info(reminderCard, WireModel.has(root, "lastBackupAt") ?
          "Last backup saved: " + Documents.date(root.getDouble("lastBackupAt")) : "No successful backup recorded yet");
      activity.button(reminderCard, "Backup reminder · " + root.optInt("backupReminderDays", 0) + " days", () -> {
        int[] values = { 0, 7, 14, 30 };
        new AlertDialog.Builder(activity).setTitle("Remind me after")
            .setItems(new String[] { "Off", "7 days", "14 days", "30 days" }, (dialog, which) -> features.attempt(() -> {
              JSONObject next = activity.ledger();
              // The reminder anchor is reset to the current time along with the new interval,
              // including when the reminder is turned off.
              next.put("backupReminderDays", values[which])
                  .put("backupReminderAnchor", WireModel.now());
              if (activity.installLedger(next)) open();
              return null;
            })).show();
      });
      activity.button(reminderCard, "Enable notifications", () ->
          activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 401));
      features.info(reminderCard, "One local check-in after your interval. Delivery depends on Android notification and battery settings. A saved date is not proof the backup still exists.");

      LinearLayout backupCard = activity.section("settings-backup", "Back up & restore", "");
      features.info(backupCard, "Includes records, profile details, history, settings, and your encrypted notes and photo vault. Secure phone connections and device keys stay on their original phone. A replacement phone must connect again. Keep the file and password safe.");
      activity.button(backupCard, "Save encrypted backup", this::backup);
      activity.button(backupCard, "Choose backup to restore", () ->
          features.chooseFile(uri -> features.work("Reading backup…", () -> features.read(uri, 300_000_000), this::unlockBackup)));
      features.info(backupCard, "Choose the file first, then its original password. You review before replacing this phone’s records. The vault still needs its own original password.");

      LinearLayout reset = activity.section("settings-reset", "Reset app", "Erase data from this phone. You will be asked to confirm.");
      activity.button(reset, "Reset app…", this::reset);
      return null;
    });
  }

  /**
   * Adds a text field whose input type masks the characters; it starts empty.
   */
  EditText password(LinearLayout parent, String hint) {
    EditText field = features.input(parent, hint, "");
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    return field;
  }

  /**
   * Validates the password pair, encrypts the current ledger and vault envelope, lets the user
   * pick where to save, and records the backup time only after saveFile calls back.
   */
  void backup() {
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    features.info(content, "Use 8–128 characters. There is no password recovery.");
    EditText first = password(content, "Backup password");
    EditText second = password(content, "Confirm password");
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Save encrypted backup")
        .setView(content).setNegativeButton("Cancel", null)
        .setPositiveButton("Choose save location", null).create();
    // The positive button gets its listener only after the dialog is shown. A failed check can
    // then return early and leave the dialog open; a listener passed to the builder would dismiss
    // it.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      String passwordText = first.getText().toString();
      // The length limits are inclusive: 7 characters fails and 128 passes. A mismatched
      // confirmation also fails, and the error is always shown on the first field.
      if (passwordText.length() < 8 || passwordText.length() > 128
          || !passwordText.equals(second.getText().toString())) {
        first.setError("Use 8–128 characters and matching confirmation");
        return;
      }

      // Copied into a char array so the finally block below can wipe it whether encryption
      // succeeds or throws.
      char[] password = passwordText.toCharArray();
      dialog.dismiss();
      features.work("Encrypting backup…", () -> {
        try {
          JSONObject envelope = PortableCrypto.backup(activity.ledger(), activity.vaultEnvelope, password);
          return envelope.toString().getBytes(StandardCharsets.UTF_8);
        } finally {
          Arrays.fill(password, '\0');
        }
      }, bytes -> features.saveFile(bytes, "DradeZo-backup.owetrailbackup", () -> features.attempt(() -> {
        JSONObject next = activity.ledger();
        next.put("lastBackupAt", WireModel.now())
            .put("backupReminderAnchor", WireModel.now());
        activity.installLedger(next);
        open();
        return null;
      })));
    }));
    dialog.show();
  }

  /**
   * Asks for the password of an already-read backup, decrypts it with PortableCrypto.restore, and
   * passes the result to restorePreview only when that succeeds.
   */
  void unlockBackup(byte[] bytes) {
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    features.info(content, "Enter this file’s original backup password, not your phone or vault code.");
    EditText passwordField = password(content, "Backup password (8–128 characters)");
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Unlock selected backup")
        .setView(content).setNegativeButton("Cancel", null)
        .setPositiveButton("Unlock and review", null).create();
    // Clears the typed password however the dialog closes, whether by Cancel, back or a successful
    // unlock.
    dialog.setOnDismissListener(ignored -> passwordField.setText(""));
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          char[] password = passwordField.getText().toString().toCharArray();
          // Lengths outside 8–128 are rejected before any decryption; the rejected array is zeroed
          // at once.
          if (password.length < 8 || password.length > 128) {
            Arrays.fill(password, '\0');
            passwordField.setError("Use the original 8–128 character password");
            return;
          }
          // The field is emptied before decryption starts, so the password stays only in the char
          // array that the finally block wipes.
          passwordField.setText("");
          features.work("Unlocking backup…", () -> {
            try {
              return PortableCrypto.restore(bytes, password);
            } catch (Exception exception) {
              return null;
            } finally {
              Arrays.fill(password, '\0');
            }
          }, backup -> {
            // If the user closed the dialog while decryption was running, the result is dropped
            // and no preview opens.
            if (!dialog.isShowing()) return;
            if (backup == null) {
              passwordField.setError("Could not unlock this backup. Check its original password. The file may also be damaged or unsupported. Nothing was replaced.");
              passwordField.requestFocus();
            } else {
              dialog.dismiss();
              restorePreview(backup);
            }
          });
        }));
    dialog.show();
  }

  /**
   * Shows counts from the decrypted backup before anything is replaced. getJSONObject and
   * getJSONArray throw if ownerProfile, name, contacts or entries are missing, so a backup without
   * them never reaches the restore button.
   */
  void restorePreview(JSONObject backup) {
    features.attempt(() -> {
      features.page("Review backup restore");
      JSONObject ledger = backup.getJSONObject("ledger");
      JSONObject profile = ledger.getJSONObject("ownerProfile");
      features.info(activity.body, "Profile: " + profile.getString("name"));
      features.info(activity.body, ledger.getJSONArray("contacts").length() + " people · "
          + ledger.getJSONArray("entries").length() + " entries · "
          + WireModel.array(ledger, "borrowings").length() + " borrowed items");
      features.info(activity.body, "This replaces all records on this phone. Other phones and backup files are unchanged. Vault biometrics must be enabled again.");
      activity.button(activity.body, "Replace this phone’s data", () ->
          new AlertDialog.Builder(activity).setTitle("Restore this backup?")
              .setMessage("Current records and vault will be replaced. Back up first if needed.")
              .setNegativeButton("Cancel", null)
              .setPositiveButton("Restore", (dialog, which) -> features.attempt(() -> {
                // The vault is optional. When one is present, its biometric flags are cleared so
                // the restored vault starts with biometrics off, as the notice above warns.
                JSONObject envelope = backup.optJSONObject("vault");
                if (envelope != null) {
                  envelope.put("biometricEnabled", false);
                  envelope.remove("androidBiometric");
                }
                // Persists first; the vault is locked, its biometric cleared, and the envelope and
                // ledger swapped in memory only when writeState returns true, so a failed write
                // leaves the current session as it was.
                if (activity.writeState(ledger, envelope)) {
                  features.vault.lock();
                  features.vault.clearBiometric();
                  activity.vaultEnvelope = envelope;
                  activity.hydrate(ledger);
                  activity.home();
                  activity.toast("Backup restored");
                }
                return null;
              })).show());
      activity.button(activity.body, "Cancel", this::open);
      return null;
    });
  }

  /**
   * Lists every contact, including archived ones, each with a balance line, an archive toggle and
   * a permanent remove action.
   */
  void people() {
    features.attempt(() -> {
      features.page("Manage people");
      JSONArray contacts = activity.ledger().getJSONArray("contacts");
      for (int index = 0; index < contacts.length(); index++) {
        JSONObject contact = contacts.getJSONObject(index);
        LinearLayout card = activity.card();
        activity.label(card, WireModel.displayName(contact), 20, Color.WHITE);
        features.info(card, features.balance(WireModel.balance(activity.ledger(),
            contact.getString("id"), Double.MAX_VALUE)));
        // The label reflects whether archivedAt is set; toggleArchive receives the contact id.
        activity.button(card, WireModel.has(contact, "archivedAt") ? "Unarchive" : "Archive",
            () -> activity.toggleArchive(contact.optString("id")));
        activity.button(card, "Remove person", () -> new AlertDialog.Builder(activity)
            .setTitle("Permanently remove person?")
            .setMessage("Deletes their entries and update history from this phone. Archive instead to preserve their balance. Other phones are unchanged.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Remove person and entries", (dialog, which) -> features.attempt(() -> {
              JSONObject ledger = activity.ledger();
              String id = contact.getString("id");
              // Contacts are matched on id, while entries and approvedUpdates are matched on
              // contactID. Removing contact X drops its record plus every entry and approved
              // update whose contactID is X, and keeps all others.
              for (String key : List.of("contacts", "entries", "approvedUpdates")) {
                JSONArray source = WireModel.array(ledger, key);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < source.length(); i++) {
                  JSONObject object = source.getJSONObject(i);
                  String reference = object.optString(key.equals("contacts") ? "id" : "contactID");
                  if (!reference.equals(id)) kept.put(object);
                }
                ledger.put(key, kept);
              }
              // Redraws this list rather than the settings page so the user sees the person gone.
              if (activity.installLedger(ledger)) people();
              return null;
            })).show());
      }
      return null;
    });
  }

  /**
   * Erases all local data after the user types a confirmation word; the dialog stays open until
   * the word matches exactly.
   */
  void reset() {
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    features.info(content, "Erases this phone’s people, records, profile and private vault. Saved backups and other phones are unchanged.");
    EditText confirmation = features.input(content, "Type RESET", "");
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Erase all DradeZo data?")
        .setView(content).setNegativeButton("Cancel", null)
        .setPositiveButton("Erase and reset", null).create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          // The match is exact and case-sensitive, so "reset" or "RESET " is refused.
          if (!confirmation.getText().toString().equals("RESET")) {
            confirmation.setError("Type RESET to confirm");
            return;
          }
          features.attempt(() -> {
            JSONObject blank = WireModel.blank();
            // A blank ledger and a null vault are written first. Vault locks, security settings,
            // the old schema file and in-memory state are cleared only if that write succeeds, and
            // the dialog closes only then.
            if (activity.writeState(blank, null)) {
              features.vault.lock();
              features.vault.clearBiometric();
              activity.vaultEnvelope = null;
              activity.security.reset();
              // The boolean result of delete is ignored, so a missing file does not stop the
              // reset.
              new File(activity.getFilesDir(), "ledger-before-schema2.json").delete();
              activity.hydrate(blank);
              dialog.dismiss();
              activity.home();
              activity.toast("App reset");
            }
            return null;
          });
        }));
    dialog.show();
  }

  /**
   * A null contactID edits the ledger-wide default cadence and time; a contact id edits only that
   * person's cadence, and its list adds "Use default" at position 0.
   */
  void reminder(String contactID) {
    features.attempt(() -> {
      JSONObject ledger = activity.ledger();
      JSONObject contact = contactID == null ? null : WireModel.find(ledger.getJSONArray("contacts"), contactID);
      features.page(contactID == null ? "Default reminders" : "Person reminders");
      String[] labels = contactID == null ? new String[] { "Off", "Every day", "Every week", "Every month" }
          : new String[] { "Use default", "Off", "Every day", "Every week", "Every month" };
      Spinner cadence = new Spinner(activity);
      cadence.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
      String current = contact == null ? ledger.optString("reminderDefault", "off")
          : contact.optString("reminderCadence", "default");
      String[] values = contactID == null
          ? new String[] { "off", "daily", "weekly", "monthly" }
          : new String[] { "default", "off", "daily", "weekly", "monthly" };
      // Turns the stored value into a spinner position through the values array, which must stay
      // in the same order as labels.
      cadence.setSelection(List.of(values).indexOf(current));
      activity.body.addView(cadence);

      // This picker is never added to the layout; it only holds the hour and minute that the time
      // dialog edits and Save reads. It starts at the ledger-wide time, 09:00 if none is stored.
      TimePicker time = new TimePicker(activity);
      time.setHour(ledger.optInt("reminderHour", 9));
      time.setMinute(ledger.optInt("reminderMinute", 0));
      if (contact == null) {
        // Created with a no-op action and then given its real listener, because the listener needs
        // the button itself to update its text.
        Button timeButton = activity.button(activity.body, String.format(Locale.getDefault(),
            "Reminder time · %02d:%02d", time.getHour(), time.getMinute()), () -> {});
        timeButton.setOnClickListener(view -> new TimePickerDialog(activity, (picker, hour, minute) -> {
          time.setHour(hour);
          time.setMinute(minute);
          timeButton.setText(String.format(Locale.getDefault(), "Reminder time · %02d:%02d", hour, minute));
        }, time.getHour(), time.getMinute(), DateFormat.is24HourFormat(activity)).show());
      }

      features.info(activity.body, "Local reminders only, never messages to another person. Archived and settled tabs are excluded. Android may delay delivery to save battery.");
      activity.button(activity.body, "Enable notifications", () ->
          activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 401));
      activity.button(activity.body, "Save", () -> features.attempt(() -> {
        JSONObject next = activity.ledger();
        if (contactID == null) {
          // Writes the default cadence by spinner position together with the chosen time, and
          // stamps a fresh reminder anchor.
          next.put("reminderDefault", new String[] { "off", "daily", "weekly", "monthly" }[cadence.getSelectedItemPosition()])
              .put("reminderHour", time.getHour()).put("reminderMinute", time.getMinute())
              .put("reminderAnchor", WireModel.now());
        } else {
          JSONObject person = WireModel.find(next.getJSONArray("contacts"), contactID);
          // Position 0 removes the person's override so the default applies. Other positions shift
          // down by one; for example, "Every week" at position 3 maps to index 2, "weekly".
          if (cadence.getSelectedItemPosition() == 0) person.remove("reminderCadence");
          else person.put("reminderCadence",
              new String[] { "off", "daily", "weekly", "monthly" }[cadence.getSelectedItemPosition() - 1]);
        }
        if (activity.installLedger(next)) {
          activity.toast("Reminder saved");
          // After saving, the page returns to the main settings screen, not the reminder page.
          open();
        }
        return null;
      }));
      return null;
    });
  }

  // Archives contacts whose latest entry, correction or snooze is older than the configured number of months.
  void archive(JSONObject ledger) throws Exception {
    // A missing setting means 6 months, and 0 disables archiving entirely.
    int months = ledger.optInt("archiveAfterMonths", 6);
    if (months == 0) return;
    Calendar cutoff = Calendar.getInstance();
    // The cutoff is that many calendar months before now, converted by ExchangeCodec.swiftSeconds
    // into the same units as entry dates so the comparison below is direct.
    cutoff.add(Calendar.MONTH, -months);
    double cutoffDate = ExchangeCodec.swiftSeconds(cutoff.getTimeInMillis());
    JSONArray contacts = ledger.getJSONArray("contacts");
    JSONArray entries = ledger.getJSONArray("entries");
    for (int index = 0; index < contacts.length(); index++) {
      JSONObject contact = contacts.getJSONObject(index);
      // Contacts already archived are skipped, so their original archivedAt is kept.
      if (WireModel.has(contact, "archivedAt")) continue;
      double last = -Double.MAX_VALUE;
      for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
        JSONObject entry = entries.getJSONObject(entryIndex);
        if (!entry.getString("contactID").equals(contact.getString("id"))) continue;
        last = Math.max(last, entry.getDouble("date"));
        JSONArray changes = WireModel.array(entry, "changes");
        // Only the last element of changes is read, so this relies on corrections being appended
        // in time order.
        if (changes.length() > 0) last = Math.max(last,
            changes.getJSONObject(changes.length() - 1).getDouble("correctedAt"));
      }
      // A contact with no entries is never archived, even with an old snooze time, because the
      // snooze is only considered after an entry is found.
      if (last == -Double.MAX_VALUE) continue;
      last = Math.max(last, contact.optDouble("archiveSnoozedAt", -Double.MAX_VALUE));
      // With a 6-month setting, a contact whose newest entry, correction or snooze is seven months
      // old gets archivedAt set to now, and one touched last month is left alone.
      if (last < cutoffDate) contact.put("archivedAt", WireModel.now());
    }
  }
}
