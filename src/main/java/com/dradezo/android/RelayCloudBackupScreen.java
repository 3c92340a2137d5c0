/*
 * Builds the encrypted cloud backup page. It offers retry or deletion of a waiting upload, or else
 * a new encrypted upload, plus a list of saved snapshots and restore or delete by recovery code.
 * Slow steps run through featureScreens.work with a label, a background call and a result
 * callback, and most callbacks call open() again to rebuild the page from current state. The
 * backup password travels as a char array that is zero-filled once the upload finishes or fails.
 */
package com.dradezo.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayCloudBackupScreen {
    final FeatureScreens featureScreens; final MainActivity activity; final RelayCloudBackups cloud;

    /**
     * The RelayCloudBackups instance is created once here and shared by every action on the page.
     */
    RelayCloudBackupScreen(FeatureScreens owner) { featureScreens = owner; activity = owner.activity; cloud = new RelayCloudBackups(activity); }

    void open() {
        // The whole page is rebuilt inside attempt, and the lambda returns null only because
        // attempt expects a value.
        featureScreens.attempt(() -> { featureScreens.page("Encrypted cloud backups");
            featureScreens.info(activity.body, "Optional password-encrypted snapshots of all records, borrowed-item photos and the encrypted private vault. Keep both the recovery code and password outside this phone. Cloudflare stores encrypted files.");
            featureScreens.info(activity.body, "Up to 3 snapshots, 8 MB each. Pairing keys and approvals are excluded; reconnect a replacement phone. The vault still needs its original separate vault code.");
            // A non-null pending object is a prepared backup whose upload has not been confirmed.
            // Its recovery code is shown first so it can be saved before retrying.
            JSONObject pending = cloud.pending();
            if (pending != null) { featureScreens.info(activity.body, "Encrypted upload waiting");
                showCode(activity.body, RelayCloudBackups.code(pending.getString("backupID"), pending.getString("secret")));
                // Retry uploads the same pending object, so the recovery code already shown stays
                // valid.
                activity.button(activity.body, "Retry encrypted upload", () -> featureScreens.work("Uploading encrypted backup…", () -> cloud.upload(pending), this::uploaded));
                activity.button(activity.body, "Delete pending cloud copy", () -> new AlertDialog.Builder(activity).setTitle("Delete pending cloud copy?")
                    .setMessage("This deletes any uploaded copy for this recovery code, then removes the local pending file. Your phone records stay.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> featureScreens.work("Deleting cloud copy…",
                        () -> { cloud.discard(); return true; }, result -> open())).show()); }
            else activity.button(activity.body, "Encrypt & upload backup", this::create);
            activity.button(activity.body, "Refresh saved backups", () -> featureScreens.work("Loading backup list…",
                () -> new RelayPairingClient(activity).call("/v1/backups", new JSONObject().put("action", "list")).getJSONArray("backups"), this::list));
            LinearLayout recovery = activity.section("cloud-recover", "Restore on any phone", "");
            EditText code = featureScreens.input(recovery, "Paste backup recovery code", "");
            // The code text is read when the button is clicked, not when the page is built, so
            // whatever was pasted last is used.
            activity.button(recovery, "Download encrypted backup", () -> { String value = code.getText().toString(); featureScreens.work("Downloading encrypted backup…", () -> RelayCloudBackups.download(value), featureScreens.settings::unlockBackup); });
            featureScreens.info(recovery, "No old-phone login needed. Enter its password next and review before replacing this phone’s data.");
            activity.button(recovery, "Delete cloud copy using this code", () -> { String value = code.getText().toString();
                new AlertDialog.Builder(activity).setTitle("Delete this cloud copy?").setMessage("Permanently deletes the backup named by this recovery code. Phone records are kept.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Delete cloud copy", (d, w) -> featureScreens.work("Deleting encrypted backup…", () -> {
                        // parse splits the recovery code into two parts, and recoverBackup
                        // receives them with true to delete that copy.
                        String[] parsed = RelayCloudBackups.parse(value); return RelayPairingClient.recoverBackup(parsed[0], parsed[1], true);
                    }, result -> { activity.toast("Cloud copy deleted"); open(); })).show(); });
            activity.button(activity.body, "Backups & data", featureScreens.settings::open); return null; });
    }

    /**
     * Requires Pro before the form is built.
     */
    void create() {
        if (!featureScreens.requirePro()) return;
        LinearLayout form = new LinearLayout(activity); form.setOrientation(android.widget.LinearLayout.VERTICAL);
        EditText password = featureScreens.settings.password(form, "Backup password"), confirm = featureScreens.settings.password(form, "Confirm password");
        featureScreens.info(form, "Use 8–128 characters and keep the password safe. No password recovery.");
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Encrypt cloud backup").setView(form).setNegativeButton("Cancel", null).setPositiveButton("Encrypt & upload", null).create();
        // The positive button's listener is replaced after the dialog shows, so invalid input
        // keeps the dialog open instead of closing it as AlertDialog buttons do by default. A
        // 6-character password or a mismatched confirmation is rejected here.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String value = password.getText().toString(); if (value.length() < 8 || value.length() > 128 || !value.equals(confirm.getText().toString())) {
                password.setError("Use matching passwords of 8–128 characters"); return; }
            // The ledger and vault are read on the UI thread before the dialog closes; the
            // background work only uses these captured values.
            try { JSONObject ledger = activity.ledger(); JSONObject vault = activity.vaultEnvelope == null ? null : WireModel.copy(activity.vaultEnvelope);
                // Both fields are cleared and the dialog dismissed before the slow work starts.
                char[] passwordChars = value.toCharArray(); password.setText(""); confirm.setText(""); dialog.dismiss();
                // The finally block zero-fills the password characters whether prepare or upload
                // succeeds or throws.
                featureScreens.work("Encrypting and uploading…", () -> { try { return cloud.upload(cloud.prepare(ledger, vault, passwordChars)); }
                    finally { Arrays.fill(passwordChars, '\0'); } }, this::uploaded); }
            catch (Exception error) { password.setError(error.getMessage()); } })); dialog.show();
    }

    void showCode(LinearLayout target, String recoveryCode) {
        // The code is selectable as well as copyable, so it can be copied by hand.
        activity.label(target, recoveryCode, 13, activity.muted).setTextIsSelectable(true);
        activity.button(target, "Copy recovery code", () -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("DradeZo backup recovery code", recoveryCode)); activity.toast("Recovery code copied"); });
    }

    void uploaded(String recoveryCode) {
        // Both backup timestamps get the current time and are installed before open(), so the
        // rebuilt page reflects them. The card with the new code is added after open() so it is
        // not wiped by the rebuild.
        featureScreens.attempt(() -> { JSONObject updated = activity.ledger(); updated.put("lastBackupAt", WireModel.now()).put("backupReminderAnchor", WireModel.now());
            activity.installLedger(updated); open(); LinearLayout target = activity.card();
            featureScreens.info(target, "Backup uploaded. Save this recovery code and its separate password outside this phone.");
            showCode(target, recoveryCode); return null; });
    }

    void list(JSONArray backups) {
        // open() runs first to clear the page, then a card is added for each summary; an empty
        // list shows a single note instead.
        featureScreens.attempt(() -> { open(); if (backups.length() == 0) featureScreens.info(activity.body, "No cloud snapshots saved from this device");
            for (int i = 0; i < backups.length(); i++) { JSONObject summary = backups.getJSONObject(i); LinearLayout target = activity.card();
                featureScreens.info(target, Documents.date(summary.getLong("createdAt") - 978307200) + " · " + Formatter.formatFileSize(activity, summary.getLong("bytes")));
                // The recovery code is looked up by snapshot id through cloud.savedCode, only when
                // the button is pressed.
                activity.button(target, "Show recovery code", () -> featureScreens.attempt(() -> { showCode(target, cloud.savedCode(summary.getString("id"))); return null; }));
                activity.button(target, "Delete cloud snapshot", () -> new AlertDialog.Builder(activity).setTitle("Delete this snapshot?")
                    .setMessage("This cannot be undone. Your phone’s records and other snapshots are kept.").setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (modal, which) -> featureScreens.work("Deleting encrypted snapshot…", () -> new RelayPairingClient(activity)
                        .call("/v1/backups", new JSONObject().put("action", "delete").put("backupID", summary.getString("id"))), result -> open())).show()); } return null; });
    }
}
