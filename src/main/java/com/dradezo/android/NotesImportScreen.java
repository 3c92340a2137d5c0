/*
 * Runs the two-step import of handwritten or pasted notes into ledger entries. In the first step
 * the user edits a source text, which can also be filled by on-device text recognition of a photo.
 * In the second step `NotesImport.parse` turns that text into editable rows, which are shown as
 * cards. The `source`, `rows` and `duplicates` fields hold the import state between the two pages
 * and across navigation. The `generation` counter lets late recognition results be told apart from
 * the current import. Saving passes the rows to `NotesImport.apply` and installs the returned
 * ledger only after the user confirms.
 */
package com.dradezo.android;

import android.app.DatePickerDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntConsumer;

final class NotesImportScreen {
    final FeatureScreens featureScreens;
    final MainActivity mainActivity;
    String source = "";
    List<NotesImport.Row> rows;
    boolean duplicates = false;
    boolean saving = false;
    int generation = 0;
    NotesImportScreen(FeatureScreens featureScreens) { this.featureScreens = featureScreens; mainActivity = featureScreens.activity; }
    /**
     * Bumping `generation` makes any recognition still running for an earlier import drop its
     * result instead of overwriting this fresh, empty source.
     */
    void open() { generation++; source = ""; rows = null; duplicates = false; editSource(); }
    /**
     * The navigation callback is chosen from the title, so going back re-renders either the review
     * or the source page. Setting `page` to "notes-import" is what `read` later checks before
     * applying a result.
     */
    void page(String title) { mainActivity.navigation.show("notes-import:" + title, title.equals("Review imported entries") ? this::review : this::editSource, false); mainActivity.current = null; mainActivity.page = "notes-import"; mainActivity.screen(title); }
    void editSource() {
        page("Import photo or notes");
        featureScreens.info(mainActivity.body, "Choose a photo or paste notes. Text is read on this phone. Photos are not uploaded or added to your vault. Handwriting can be wrong: review every name, amount and date before saving.");
        var field = featureScreens.input(mainActivity.body, "Paste notes here", source); field.setMinLines(5); field.setMaxLines(12);
        // Keeping `source` updated on every keystroke lets `editSource` show the typed text again
        // when the page is rebuilt after navigation or recognition.
        field.addTextChangedListener(watch(() -> source = field.getText().toString()));
        // Exactly one file is accepted. The file read is handed to `read` as deferred work, so it
        // runs inside the same task as recognition.
        mainActivity.button(mainActivity.body, "Choose photo / screenshot", () -> featureScreens.choosePhotos(files -> { if (files.size() != 1) { mainActivity.toast("Choose one page at a time"); return; } read(() -> featureScreens.read(files.get(0), 20_000_000)); }));
        mainActivity.button(mainActivity.body, "Take a photo of the page", () -> featureScreens.camera(bytes -> read(() -> bytes)));
        // Parsing replaces `rows` entirely, so any edits from an earlier review are discarded. If
        // the parse fails, `review` is not reached.
        mainActivity.button(mainActivity.body, "Prepare review", () -> featureScreens.attempt(() -> { rows = NotesImport.parse(source = field.getText().toString()); review(); return null; }));
        featureScreens.info(mainActivity.body, "One person per line works best. Example: Dave — $400 for tyres, paid $100. Dates start as today and must be checked. Nothing is saved until you confirm the reviewed entries.");
        mainActivity.button(mainActivity.body, "Text recognition licences", () -> featureScreens.attempt(() -> {
            // try-with-resources closes the asset stream once the dialog has its text, even if
            // building the dialog throws.
            try (var stream = mainActivity.getAssets().open("ocr/THIRD-PARTY-NOTICES.txt")) {
                var scroll = new ScrollView(mainActivity); var text = new TextView(mainActivity); text.setPadding(mainActivity.dp(18), mainActivity.dp(12), mainActivity.dp(18), mainActivity.dp(12));
                text.setText(new String(stream.readAllBytes(), StandardCharsets.UTF_8)); scroll.addView(text);
                new android.app.AlertDialog.Builder(mainActivity).setTitle("Text recognition licences").setView(scroll).setPositiveButton("Done", null).show();
            }
            return null;
        }));
        // Incrementing `generation` here also discards a recognition that finishes after the user
        // has cancelled.
        mainActivity.button(mainActivity.body, "Cancel import", () -> { generation++; source = ""; rows = null; mainActivity.profile(); });
    }
    /**
     * The generation is captured before the work starts. The result replaces `source` only if no
     * open, cancel or save happened meanwhile and the user is still on an import page. Clearing
     * `rows` forces a fresh parse.
     */
    void read(FeatureScreens.Work<byte[]> work) { var current = generation; featureScreens.work("Reading text on this phone…", () -> LocalTextReader.read(mainActivity, work.run()), recognised -> { if (current == generation && mainActivity.page.equals("notes-import")) { source = recognised; rows = null; editSource(); } }); }
    /**
     * Adapts a Runnable to `TextWatcher`, running it on every `onTextChanged`; the other two
     * callbacks do nothing.
     */
    android.text.TextWatcher watch(Runnable changed) { return new android.text.TextWatcher() { public void beforeTextChanged(CharSequence text, int start, int count, int after) {} public void onTextChanged(CharSequence text, int start, int before, int count) { changed.run(); } public void afterTextChanged(android.text.Editable text) {} }; }
    /**
     * Builds a spinner whose selection index is reported to `changed`. The initial index is set
     * before the listener is attached.
     */
    Spinner choices(LinearLayout parent, List<String> labels, int index, IntConsumer changed) {
        var spinner = new Spinner(mainActivity); spinner.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_dropdown_item, labels)); spinner.setSelection(index); parent.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> adapter, View view, int selected, long id) { changed.accept(selected); } public void onNothingSelected(AdapterView<?> adapter) {} }); return spinner;
    }
    void review() {
        page("Review imported entries");
        featureScreens.info(mainActivity.body, "Check every selected entry, including any extra numbers that are not money. Choose its direction explicitly. Amounts use " + mainActivity.model.optString("currencyCode", "AUD") + "; no currency conversion is performed. Same new names are grouped; choose an existing person explicitly or rename different people.");
        featureScreens.info(mainActivity.body, "New contacts can later be linked to a person's DradeZo profile: My profile → Scan profile QR → Link existing. Linking does not send or agree to these entries.");
        // Each card edits its row object in place, so the values survive a rebuild of this page as
        // long as `rows` is kept.
        for (var row : rows) {
            // `reviewed` is created first because the field listeners below clear it whenever
            // their value changes. It is added to the card only at the end, below the fields.
            var card = mainActivity.card(); var reviewed = new CheckBox(mainActivity);
            var include = new CheckBox(mainActivity); include.setText("Include this entry"); include.setTextColor(mainActivity.muted); include.setChecked(row.include); card.addView(include);
            include.setOnCheckedChangeListener((button, checked) -> row.include = checked);
            featureScreens.info(card, "Original line: " + row.source);
            featureScreens.info(card, "New person’s name (or choose an existing contact below)");
            var name = featureScreens.input(card, "New person's name", row.name); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            name.addTextChangedListener(watch(() -> { row.name = name.getText().toString(); reviewed.setChecked(false); }));
            // `ids` and `labels` are parallel lists. Index 0 holds a null ID, meaning a new
            // contact is created or grouped by name.
            var ids = new ArrayList<String>(); var labels = new ArrayList<String>(); ids.add(null); labels.add("Create / group new contact");
            // If the contacts cannot be read, the error is shown and the rest of the page is not
            // built.
            try { var contacts = mainActivity.model.getJSONArray("contacts"); for (int i = 0; i < contacts.length(); i++) { var contact = contacts.getJSONObject(i); ids.add(contact.getString("id")); labels.add("Existing: " + contact.getString("name")); } } catch (Exception exception) { mainActivity.error("Could not read contacts", exception); return; }
            // A `contactID` that is null or no longer listed gives `indexOf` -1, clamped to 0
            // (create new). The equality check means a callback for the unchanged choice leaves
            // the reviewed box as it is. The name field is editable only when creating a new
            // contact.
            choices(card, labels, Math.max(0, ids.indexOf(row.contactID)), index -> { if (!java.util.Objects.equals(row.contactID, ids.get(index))) { row.contactID = ids.get(index); reviewed.setChecked(false); } name.setEnabled(index == 0); });
            featureScreens.info(card, "Amount in " + mainActivity.model.optString("currencyCode", "AUD"));
            var amount = featureScreens.input(card, "Amount in " + mainActivity.model.optString("currencyCode", "AUD"), row.amount); amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            amount.addTextChangedListener(watch(() -> { row.amount = amount.getText().toString(); reviewed.setChecked(false); }));
            var directions = List.of("Choose entry direction", "They owe me / sale", "I owe them / purchase", "Payment I received", "Payment I paid");
            // Parallel to `directions`. Index 0 is null, so a row with no kind yet maps via
            // `indexOf(null)` to the prompt "Choose entry direction". For example, `purchase` maps
            // to index 2.
            var values = new LedgerCore.Kind[]{null, LedgerCore.Kind.sale, LedgerCore.Kind.purchase, LedgerCore.Kind.received, LedgerCore.Kind.paid};
            choices(card, directions, Arrays.asList(values).indexOf(row.kind), index -> { if (row.kind != values[index]) { row.kind = values[index]; reviewed.setChecked(false); } });
            // The labels and `methods` lists line up by index. A null method selects 0, and "Cash"
            // selects 1. Choosing index 0 stores null rather than an empty string.
            choices(card, List.of("Payment method (payments only)", "Cash", "Bank", "PayID"), row.method == null ? 0 : List.of("", "Cash", "Bank", "PayID").indexOf(row.method), index -> { var methods = List.of("", "Cash", "Bank", "PayID"); var next = index == 0 ? null : methods.get(index); if (!java.util.Objects.equals(row.method, next)) { row.method = next; reviewed.setChecked(false); } });
            // Entry dates are seconds since 2001-01-01 UTC (978307200 seconds after the Unix epoch).
            mainActivity.button(card, dateLabel(row.date), () -> { var calendar = Calendar.getInstance(); calendar.setTimeInMillis((long) ((row.date + 978307200.0) * 1000)); new DatePickerDialog(mainActivity, (picker, year, month, day) -> { var selected = Calendar.getInstance(); selected.clear(); selected.set(year, month, day); row.date = ExchangeCodec.swiftSeconds(selected.getTimeInMillis()); row.reviewed = false; review(); }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(); });
            featureScreens.info(card, "Description");
            var note = featureScreens.input(card, "Description", row.note); note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(240)});
            note.addTextChangedListener(watch(() -> { row.note = note.getText().toString(); reviewed.setChecked(false); }));
            // The checkbox is restored from `row.reviewed`, so a rebuilt page keeps confirmations
            // that no later edit has cleared.
            reviewed.setText("I checked this person, amount, direction, date and payment method"); reviewed.setTextColor(mainActivity.muted); reviewed.setChecked(row.reviewed); card.addView(reviewed);
            reviewed.setOnCheckedChangeListener((button, checked) -> row.reviewed = checked);
        }
        // This single page-wide flag is passed to `apply` to allow rows it considers duplicates.
        var duplicateConfirmed = new CheckBox(mainActivity); duplicateConfirmed.setText("I reviewed possible duplicates and want to keep them"); duplicateConfirmed.setTextColor(mainActivity.muted); duplicateConfirmed.setChecked(duplicates); mainActivity.body.addView(duplicateConfirmed);
        duplicateConfirmed.setOnCheckedChangeListener((button, checked) -> duplicates = checked);
        mainActivity.button(mainActivity.body, "Save reviewed entries", () -> {
            if (saving) return;
            featureScreens.attempt(() -> {
                // This is a dry run whose result is discarded, so a row that `apply` rejects stops
                // here before the confirmation dialog is built.
                NotesImport.apply(mainActivity.ledger(), rows, duplicates);
                // Only included rows are counted. For example, three rows with one unticked give
                // the title "Save 2 reviewed entries?".
                var count = (int) rows.stream().filter(row -> row.include).count();
                new android.app.AlertDialog.Builder(mainActivity).setTitle("Save " + count + " reviewed entries?").setMessage("Adds these entries to your private ledger. No records will be sent to anyone.").setNegativeButton("Keep reviewing", null).setPositiveButton("Save entries", (ignored, choice) -> {
                    // `saving` is set before applying and cleared in `finally`, so a second
                    // confirmation arriving during a save returns without saving twice.
                    if (saving) return; saving = true;
                    // `apply` runs again on the ledger as it is at confirmation time. The import
                    // state is reset only when `installLedger` reports success, so a refusal
                    // leaves the rows for another try.
                    try { var replacement = NotesImport.apply(mainActivity.ledger(), rows, duplicates); if (mainActivity.installLedger(replacement)) { generation++; source = ""; rows = null; mainActivity.home(); mainActivity.toast("Reviewed entries saved"); } } catch (Exception exception) { mainActivity.error("Nothing saved", exception); } finally { saving = false; }
                }).show();
                return null;
            });
        });
        // Only `rows` is cleared. `source` is kept, so the text page shows the same notes again.
        mainActivity.button(mainActivity.body, "Back to source text", () -> new android.app.AlertDialog.Builder(mainActivity).setMessage("Rebuilding the review will discard these row edits. Your ledger has not changed.").setNegativeButton("Keep reviewing", null).setPositiveButton("Back to text", (ignored, choice) -> { rows = null; editSource(); }).show());
        mainActivity.button(mainActivity.body, "Cancel import", () -> { generation++; source = ""; rows = null; mainActivity.profile(); });
    }
    /**
     * The date is shown as a local date in the device's time zone. For example, a `date` of 0 is
     * midnight UTC, which appears as 2000-12-31 in zones west of UTC. The date button's label is
     * computed once, so the picker callback rebuilds the whole review to refresh it.
     */
    String dateLabel(double date) { return "Entry date: " + java.time.Instant.ofEpochMilli((long) ((date + 978307200.0) * 1000)).atZone(java.time.ZoneId.systemDefault()).toLocalDate(); }
}
