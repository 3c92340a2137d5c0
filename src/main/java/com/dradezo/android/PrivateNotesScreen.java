/*
 * The vault's "Private notepad": lists the notes of the unlocked vault and edits one at a time in
 * a dialog held in vault.privateNoteDialog, so lock() closes it. Every save re-reads the notes,
 * seals the changed list into a copied envelope and goes through vault.persist, so the stored
 * envelope changes only when the write succeeds. A captured generation drops saves after a lock.
 */
package com.dradezo.android;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateNotesScreen {
    final VaultScreens vault;
    final FeatureScreens features;
    final MainActivity activity;

    PrivateNotesScreen(VaultScreens vault) {
        this.vault = vault;
        features = vault.features;
        activity = vault.activity;
    }

    /** Newest change first; a locked vault shows its unlock form instead. */
    void open() { features.attempt(() -> {
        if (!vault.unlocked()) { vault.open(); return null; }
        activity.navigation.show("vault-notes", this::open, true);
        activity.page = "vault"; activity.current = null; activity.screen("Private notepad");
        activity.button(activity.body, "+ New note", () -> edit(null, ""));
        JSONArray notes = PrivateNotes.read(activity.vaultEnvelope, vault.key);
        for (int i = notes.length() - 1; i >= 0; i--) {
            JSONObject note = notes.getJSONObject(i); String text = note.getString("text"), id = note.getString("id");
            String preview = text.strip().split("\n", 2)[0];
            LinearLayout card = activity.card();
            activity.label(card, preview.length() > 80 ? preview.substring(0, 80) + "…" : preview, 17, Color.WHITE);
            features.info(card, activity.day(Math.round((note.getDouble("updatedAt") + 978307200d) * 1000d)));
            activity.button(card, "Open note", () -> edit(id, text));
        }
        if (notes.length() == 0) features.info(activity.body, "Notes written here are encrypted with your vault and locked when you leave the app.");
        activity.button(activity.body, "Back to vault", vault::open);
        return null;
    }); }

    /**
     * A null noteID starts a new note; its id is made once per dialog, so a repeated Save after an
     * error updates the same note instead of adding another.
     */
    void edit(String noteID, String text) {
        if (!vault.unlocked()) { vault.open(); return; }
        String id = noteID == null ? WireModel.id() : noteID; int generation = vault.generation;
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
        EditText field = features.input(box, "Private note", text == null ? "" : text); field.setMinLines(6);
        if (vault.privateNoteDialog != null) vault.privateNoteDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(noteID == null ? "New private note" : "Private note")
                .setView(box).setNegativeButton("Cancel", null).setPositiveButton("Save", null);
        if (noteID != null) builder.setNeutralButton("Delete", null);
        AlertDialog dialog = builder.create(); vault.privateNoteDialog = dialog;
        dialog.setOnDismissListener(ignored -> { if (vault.privateNoteDialog == dialog) vault.privateNoteDialog = null; });
        // Listeners set after showing replace the default dismiss, so a failed save keeps the text.
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> save(dialog, generation, id, field.getText().toString()));
            if (noteID != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> new AlertDialog.Builder(activity)
                    .setTitle("Delete this private note?").setMessage("This cannot be undone except from an earlier backup.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> save(dialog, generation, id, null)).show());
        });
        dialog.show();
    }

    /** A null text deletes the note with this id. */
    void save(AlertDialog dialog, int generation, String id, String text) { features.attempt(() -> {
        WireModel.require(generation == vault.generation && vault.unlocked(), "Vault locked. Unlock it and try again");
        WireModel.require(text == null || (!text.isBlank() && text.length() <= 20000), "Write a note of up to 20,000 characters");
        JSONArray notes = PrivateNotes.read(activity.vaultEnvelope, vault.key), next = new JSONArray();
        for (int i = 0; i < notes.length(); i++) if (!notes.getJSONObject(i).getString("id").equals(id)) next.put(notes.get(i));
        if (text != null) next.put(WireModel.obj("id", id, "text", text, "updatedAt", WireModel.now()));
        if (vault.persist(PrivateNotes.write(activity.vaultEnvelope, next, vault.key))) { dialog.dismiss(); open(); activity.toast(text == null ? "Note deleted" : "Note saved"); }
        return null;
    }); }
}
