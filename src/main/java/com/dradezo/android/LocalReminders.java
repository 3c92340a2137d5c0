/*
 * Schedules and delivers check-in notifications from the stored ledger. refresh cancels every
 * alarm it recorded last time, then reads ledger.json. It sets one alarm for each open contact
 * with its own cadence, one shared "all" alarm for open contacts that rely on the default, and a
 * backup alarm, and then records the active keys in the "reminder-delivery" preferences. Each
 * alarm arrives in onReceive, which posts the notification and calls refresh again, so alarms
 * chain one firing at a time, while boot completion only refreshes. Times move between Unix
 * milliseconds and reference-date seconds with the same offset as ExchangeCodec.swiftSeconds.
 */
package com.dradezo.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts local reminder notifications and reschedules them, including after boot. */
public final class LocalReminders extends BroadcastReceiver {
  static final String CHANNEL = "dradezo-checkins";

  @Override public void onReceive(Context context, Intent intent) {
    try {
      String action = intent.getAction();
      if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
        String key = intent.getStringExtra("key");
        String body = intent.getStringExtra("body");
        // A non-boot intent without a key is ignored entirely, refresh included.
        if (key == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
            new NotificationChannel(CHANNEL, "DradeZo reminders", NotificationManager.IMPORTANCE_DEFAULT));
        // Without notification permission nothing is posted, but the backup anchor and refresh
        // below still run, so scheduling continues.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
          PendingIntent open = PendingIntent.getActivity(
              context,
              0,
              new Intent(context, MainActivity.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          // Tagging with the reminder key and id 1 keeps one notification per key, and a repeat
          // replaces the earlier one.
          manager.notify(
              key, 1,
              new Notification.Builder(context, CHANNEL)
                  .setSmallIcon(R.drawable.ic_privacy_eye)
                  .setContentTitle("DradeZo check-in")
                  .setContentText(body == null ? "Review your outstanding tabs." : body)
                  .setContentIntent(open)
                  .setAutoCancel(true)
                  .setVisibility(Notification.VISIBILITY_PRIVATE)
                  .build());
        }
        // Records which backup anchor, in Unix milliseconds, has been delivered, so refresh does
        // not schedule the same backup reminder again.
        if (key.equals("backup")) {
          context.getSharedPreferences("reminder-delivery", Context.MODE_PRIVATE)
              .edit().putLong("backupAnchor", intent.getLongExtra("anchor", 0)).apply();
        }
      }
      // Registers the next occurrence after each delivery, and re-registers alarms after boot,
      // when the platform has dropped them.
      refresh(context);
    } catch (Exception ignored) {
      // A receiver must never crash.
    }
  }

  static JSONObject ledger(Context context) throws Exception {
    // Reads the stored ledger, migrating older schemas.
    java.io.File file = new java.io.File(context.getFilesDir(), "ledger.json");
    JSONObject wrapper = new JSONObject(new String(
        new AtomicFile(file).readFully(), java.nio.charset.StandardCharsets.UTF_8));
    // Schema 2 wraps the ledger under "ledger", and any other schema goes through
    // StateMigration.migrate; a missing or unreadable file throws to the caller.
    return wrapper.getInt("schema") == 2 ? wrapper.getJSONObject("ledger") : StateMigration.migrate(wrapper);
  }

  /**
   * Extras do not count in Intent matching but the data URI does, so each key gets its own
   * PendingIntent. This is why cancelling with an empty body and anchor 0 still finds the alarm,
   * and why FLAG_UPDATE_CURRENT swaps in fresh extras.
   */
  static PendingIntent pending(Context context, String key, String body, long anchor) {
    return PendingIntent.getBroadcast(
        context,
        0,
        new Intent(context, LocalReminders.class)
            .setData(android.net.Uri.parse("dradezo-reminder:" + key))
            .putExtra("key", key)
            .putExtra("body", body)
            .putExtra("anchor", anchor),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void refresh(Context context) {
    try {
      AlarmManager alarms = context.getSystemService(AlarmManager.class);
      SharedPreferences delivery = context.getSharedPreferences("reminder-delivery", Context.MODE_PRIVATE);
      // Cancelling everything first removes alarms for contacts that were archived, settled or
      // switched off since the last pass.
      for (String old : delivery.getStringSet("scheduled", Set.of())) alarms.cancel(pending(context, old, "", 0));
      Set<String> active = new HashSet<>();
      JSONObject ledger = ledger(context);
      JSONArray contacts = ledger.getJSONArray("contacts");
      String defaultCadence = ledger.optString("reminderDefault", "off");
      boolean anyNeedsDefault = false;
      for (int i = 0; i < contacts.length(); ++i) {
        JSONObject contact = contacts.getJSONObject(i);
        // Archived contacts and contacts with a zero balance get no reminder.
        if (WireModel.has(contact, "archivedAt")
            || WireModel.balance(ledger, contact.getString("id"), WireModel.now()) == 0) continue;
        // Contacts without their own cadence share the single "all" alarm instead of getting one
        // each.
        if (!WireModel.has(contact, "reminderCadence")) {
          anyNeedsDefault = true;
          continue;
        }
        String cadence = contact.getString("reminderCadence");
        if (cadence.equals("off")) continue;
        String key = "person-" + contact.getString("id");
        schedule(context, alarms, ledger, key, cadence,
            "Review your tab with " + contact.getString("name"));
        active.add(key);
      }
      if (anyNeedsDefault && !defaultCadence.equals("off")) {
        schedule(context, alarms, ledger, "all", defaultCadence,
            "Review your outstanding tabs that use your default reminder.");
        active.add("all");
      }
      int backupDays = ledger.optInt("backupReminderDays", 0);
      if (backupDays > 0) {
        // Converts the reference-date seconds anchor to Unix milliseconds; a missing anchor falls
        // back to WireModel.now().
        long anchorMillis = Math.round(
            (ledger.optDouble("backupReminderAnchor", WireModel.now()) + 978_307_200d) * 1_000d);
        // When the reminder for this anchor has already fired, no alarm is set and "backup" stays
        // out of active until the anchor changes.
        if (delivery.getLong("backupAnchor", -1) != anchorMillis) {
          // Seven days adds 604,800,000 ms; Math.max moves an overdue time to one minute from now.
          long first = anchorMillis + backupDays * 86_400_000L;
          alarms.setWindow(
              AlarmManager.RTC_WAKEUP,
              Math.max(System.currentTimeMillis() + 60_000, first),
              10 * 60 * 1_000L,
              pending(context, "backup", "Consider saving a fresh encrypted DradeZo backup.", anchorMillis));
          active.add("backup");
        }
      }
      // Reached only when the whole pass succeeds, because an exception skips this line and leaves
      // the earlier set stored.
      delivery.edit().putStringSet("scheduled", active).apply();
    } catch (Exception ignored) {
      // Scheduling is skipped when the ledger or alarms are unavailable.
    }
  }

  static void schedule(Context context, AlarmManager alarms, JSONObject ledger,
      String key, String cadence, String body) {
    // Defaults are 9:00, and an anchor of now when none is stored.
    long trigger = next(cadence, ledger.optInt("reminderHour", 9), ledger.optInt("reminderMinute", 0),
        ledger.optDouble("reminderAnchor", WireModel.now()), System.currentTimeMillis());
    // The ten-minute window lets the system batch delivery; anchor 0 because only the backup
    // reminder uses it.
    alarms.setWindow(AlarmManager.RTC_WAKEUP, trigger, 10 * 60 * 1_000L, pending(context, key, body, 0));
  }

  /**
   * Returns the next trigger after nowMillis at hour:minute in the device's default time zone,
   * taking the weekday or day of month from the anchor.
   */
  static long next(String cadence, int hour, int minute, double anchor, long nowMillis) {
    Calendar candidate = Calendar.getInstance();
    candidate.setTimeInMillis(nowMillis);
    candidate.set(Calendar.HOUR_OF_DAY, hour);
    candidate.set(Calendar.MINUTE, minute);
    candidate.set(Calendar.SECOND, 0);
    candidate.set(Calendar.MILLISECOND, 0);
    Calendar anchorCalendar = Calendar.getInstance();
    anchorCalendar.setTimeInMillis(Math.round((anchor + 978_307_200d) * 1_000d));
    if (cadence.equals("weekly")) {
      int wantedDay = anchorCalendar.get(Calendar.DAY_OF_WEEK);
      // Days forward to the anchor's weekday: with Monday (2) wanted on a Friday (6), (2-6+7)%7
      // gives 3.
      int dayDistance = (wantedDay - candidate.get(Calendar.DAY_OF_WEEK) + 7) % 7;
      candidate.add(Calendar.DAY_OF_MONTH, dayDistance);
      // On the right weekday with the time already passed, the distance is 0, so a full week is
      // added.
      if (candidate.getTimeInMillis() <= nowMillis) candidate.add(Calendar.DAY_OF_MONTH, 7);
    } else if (cadence.equals("monthly")) {
      // Capping at 28 keeps the day valid in every month, so an anchor on the 31st fires on the
      // 28th.
      candidate.set(Calendar.DAY_OF_MONTH, Math.min(28, anchorCalendar.get(Calendar.DAY_OF_MONTH)));
      if (candidate.getTimeInMillis() <= nowMillis) candidate.add(Calendar.MONTH, 1);
    } else if (candidate.getTimeInMillis() <= nowMillis) {
      candidate.add(Calendar.DAY_OF_MONTH, 1);
    }
    return candidate.getTimeInMillis();
  }
}
