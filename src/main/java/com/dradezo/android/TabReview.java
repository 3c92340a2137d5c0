/*
 * Lets the user review a received shared tab, or an invitation that wraps a tab and a profile,
 * before it is merged into this phone's ledger. The constructor checks the recipient and the
 * currency against a snapshot of the ledger. For invitations it first requires an empty app and
 * gives the snapshot the invited profile. The user can exclude entries or swap in adjusted drafts,
 * and reviewed() builds the tab to apply from those two collections. show() rebuilds the whole
 * page after every change, and approval re-reads the live ledger before WireModel.approve.
 */
package com.dradezo.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

final class TabReview {
    /**
     * Ids of entries the user has unchecked; reviewed() leaves them out.
     */
    final java.util.Set<String> excluded = new java.util.HashSet<>();
    /**
     * Maps an entry id to the draft made in edit; reviewed() uses it in place of the received
     * entry.
     */
    final java.util.Map<String, JSONObject> adjusted = new java.util.HashMap<>();
    /**
     * tab stays mutable because edit raises its asOf. starting is used only for preview and
     * comparison, since approval reads the ledger again.
     */
    final FeatureScreens screens; final MainActivity activity; final JSONObject received; JSONObject tab; final boolean invitation; JSONObject starting;
    TabReview(FeatureScreens screens, JSONObject received, boolean invitation) throws Exception {
        this.screens = screens; activity = screens.activity; this.received = received; this.invitation = invitation;
        tab = WireModel.copy(invitation ? received.getJSONObject("tab") : received); starting = activity.ledger();
        if (invitation) {
            WireModel.require(starting.getJSONObject("ownerProfile").optString("name").isEmpty() && starting.getJSONArray("contacts").length() == 0 && starting.getJSONArray("entries").length() == 0 && starting.getJSONArray("borrowings").length() == 0, "Invitations can only set up an empty app. Use a profile connection for an existing app.");
            // The invited profile becomes the owner profile in the snapshot, so the recipient
            // check below compares against it. Currency defaults to AUD.
            starting.put("ownerProfile", received.getJSONObject("profile")).put("currencyCode", tab.optString("currencyCode", "AUD"));
        }
        WireModel.require(WireModel.uuid(tab, "recipientID").equals(WireModel.uuid(starting.getJSONObject("ownerProfile"), "id")), "This update is for another profile");
        WireModel.require(tab.optString("currencyCode", "AUD").equals(starting.optString("currencyCode", "AUD")), "This update uses another currency");
    }
    JSONObject reviewed() throws Exception {
        JSONObject out = WireModel.copy(tab); JSONArray entries = new JSONArray();
        for (int i = 0; i < tab.getJSONArray("entries").length(); i++) {
            JSONObject entry = tab.getJSONArray("entries").getJSONObject(i);
            if (!excluded.contains(entry.getString("id"))) {
                JSONObject adjustment = adjusted.get(entry.getString("id"));
                // Drafts were mirrored onto the sender's contact, so they are mirrored back with
                // null and lose contactID.
                if (adjustment != null) { entry = WireModel.mirror(adjustment, null); entry.remove("contactID"); }
                entries.put(entry);
            }
        }
        // For example, entries A, B and C with B excluded and C adjusted give [A, C']. The version
        // is 2 for AUD and 3 for any other currency.
        out.put("entries", entries).put("version", out.optString("currencyCode", "AUD").equals("AUD") ? 2 : 3); return out;
    }
    void show() {
        screens.attempt(() -> {
            screens.page(invitation ? "Review invitation" : "Review shared update"); JSONObject sender = tab.getJSONObject("sender"); screens.showProfileDetails(sender);
            screens.info(activity.body, "Nothing changes until you approve. Review the entries from your side. Approval changes only this phone.");
            if (invitation) screens.info(activity.body, "Approving sets up your profile as " + received.getJSONObject("profile").getString("name"));
            JSONObject contact = null; JSONArray contacts = starting.getJSONArray("contacts");
            // Finds the local contact linked to the sender's profile id; if several match, the
            // last one wins.
            for (int i = 0; i < contacts.length(); i++) if (contacts.getJSONObject(i).optString("profileID").equals(sender.getString("id"))) contact = contacts.getJSONObject(i);
            // With no linked contact, the sender id stands in as the contact id and the current
            // balance shows 0.
            String senderContact = contact == null ? sender.getString("id") : contact.getString("id"); long before = contact == null ? 0 : WireModel.balance(starting, senderContact, Double.MAX_VALUE);
            activity.label(activity.body, "Current: " + screens.balance(before), 18, android.graphics.Color.WHITE); boolean readable;
            // If the preview or connect step throws, its message is shown and approval stays
            // disabled.
            try { JSONObject scoped = WireModel.preview(starting, reviewed()); JSONObject connected = WireModel.connect(scoped, sender, null); activity.label(activity.body, "After: " + screens.balance(WireModel.balance(scoped, connected.getString("id"), Double.MAX_VALUE)), 20, activity.purple); readable = true; } catch (Exception problem) { screens.info(activity.body, problem.getMessage()); readable = false; }
            for (int i = 0; i < tab.getJSONArray("entries").length(); i++) {
                // An adjusted draft takes priority; otherwise the received entry is mirrored onto
                // the sender's contact.
                JSONObject entry = tab.getJSONArray("entries").getJSONObject(i), draft = adjusted.containsKey(entry.getString("id")) ? adjusted.get(entry.getString("id")) : WireModel.mirror(entry, senderContact);
                String id = entry.getString("id"); JSONObject existing = WireModel.find(starting.getJSONArray("entries"), id); LinearLayout row = activity.card();
                CheckBox include = new CheckBox(activity); include.setText("Include this entry"); include.setChecked(!excluded.contains(id)); row.addView(include);
                // Toggling rebuilds the whole page so that the "After" balance reflects the
                // exclusion.
                include.setOnCheckedChangeListener((b, on) -> { if (on) excluded.remove(id); else excluded.add(id); show(); });
                activity.label(row, WireModel.kind(draft).label + " · " + screens.money(draft.getLong("cents")), 18, android.graphics.Color.WHITE); screens.info(row, draft.getString("note"));
                screens.info(row, activity.day(Math.round((draft.getDouble("date") + 978307200d) * 1000)) + (WireModel.has(draft, "method") ? " · " + draft.getString("method") : ""));
                JSONObject current = existing;
                // The checks run in order: identical, local entry newer, draft newer, otherwise a
                // conflict.
                if (existing != null) screens.info(row, WireModel.same(existing, draft) ? "Already matches" : WireModel.descends(existing, draft) ? "Older copy — your newer entry stays" : WireModel.descends(draft, existing) ? "Proposed correction" : "Conflict — adjust or exclude before approving");
                if (existing != null) screens.info(row, "You have: " + WireModel.kind(existing).label + " · " + screens.money(existing.getLong("cents")) + " · " + existing.getString("note"));
                // The draft becomes the edit base only when there is no local entry or the draft
                // descends from it; otherwise the local entry is the base.
                if (current == null || WireModel.descends(draft, current)) current = draft; JSONObject local = current;
                activity.button(row, "Adjust this entry", () -> edit(id, local, draft));
            }
            activity.button(activity.body, "Approve reviewed update", () -> screens.attempt(() -> {
                // The ledger is read again because it may have changed while this page was open,
                // so the invitation checks are repeated against it.
                JSONObject current = activity.ledger();
                if (invitation) {
                    WireModel.require(current.getJSONObject("ownerProfile").optString("name").isEmpty() && current.getJSONArray("contacts").length() == 0 && current.getJSONArray("entries").length() == 0 && current.getJSONArray("borrowings").length() == 0, "The app changed while this invitation was open");
                    current.put("ownerProfile", received.getJSONObject("profile")).put("currencyCode", tab.optString("currencyCode", "AUD"));
                }
                JSONObject approved = WireModel.approve(current, reviewed());
                // The page returns home only when installLedger reports success.
                if (activity.installLedger(approved)) { activity.home(); activity.toast("Update approved on this phone"); }
                return null;
            })).setEnabled(readable);
            activity.button(activity.body, "Cancel", activity::home); return null;
        });
    }
    void edit(String id, JSONObject original, JSONObject draft) {
        screens.attempt(() -> {
            // The spinner position is the Kind ordinal, so the label order must follow
            // LedgerCore.Kind.values().
            LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(24, 12, 24, 12); Spinner type = new Spinner(activity); type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, java.util.Arrays.stream(LedgerCore.Kind.values()).map(k -> k.label).toArray(String[]::new))); type.setSelection(WireModel.kind(draft).ordinal()); box.addView(type);
            // Cents are shown with two decimals, for example 1250 becomes "12.50".
            EditText amount = screens.input(box, "Amount", BigDecimal.valueOf(draft.getLong("cents"), 2).toPlainString()); EditText note = screens.input(box, "Description", draft.getString("note"));
            // An unknown or missing method gives indexOf -1, which is clamped to Cash. The date
            // sits in an array so the picker callback can change it. A picked day is set to
            // midnight local time, and future days cannot be chosen.
            Spinner method = new Spinner(activity); method.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Cash", "Bank", "PayID"})); method.setSelection(Math.max(0, java.util.List.of("Cash", "Bank", "PayID").indexOf(draft.optString("method")))); box.addView(method); double[] date = {draft.getDouble("date")}; Button day = activity.button(box, "Date: " + activity.day(Math.round((date[0] + 978307200d) * 1000)), () -> {}); day.setOnClickListener(v -> { Calendar c = Calendar.getInstance(); c.setTimeInMillis(Math.round((date[0] + 978307200d) * 1000)); DatePickerDialog d = new DatePickerDialog(activity, (ignored, year, month, dayOfMonth) -> { c.set(year, month, dayOfMonth, 0, 0, 0); date[0] = ExchangeCodec.swiftSeconds(c.getTimeInMillis()); day.setText("Date: " + activity.day(c.getTimeInMillis())); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)); d.getDatePicker().setMaxDate(System.currentTimeMillis()); d.show(); });
            // The positive button's listener is replaced after the dialog is shown, so a failed
            // attempt keeps it open; it is dismissed only on success.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Adjust review draft").setView(box).setNegativeButton("Cancel", null).setPositiveButton("Use this version", null).create(); dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> screens.attempt(() -> {
                // The candidate starts from the edit base, so fields not on this form carry over
                // unchanged.
                JSONObject candidate = WireModel.copy(original); LedgerCore.Kind selectedKind = LedgerCore.Kind.values()[type.getSelectedItemPosition()]; candidate.put("kind", selectedKind.name()).put("cents", LedgerCore.parse(amount.getText().toString())).put("note", note.getText().toString()).put("date", date[0]);
                // Only payment kinds keep a method; any other kind drops it.
                if (selectedKind.payment()) candidate.put("method", new String[]{"Cash", "Bank", "PayID"}[method.getSelectedItemPosition()]); else candidate.remove("method");
                // The corrected draft is stored under the entry id, and asOf is raised to at least
                // the chosen date before the page is rebuilt.
                adjusted.put(id, WireModel.correct(original, candidate)); tab.put("asOf", Math.max(tab.getDouble("asOf"), date[0])); dialog.dismiss(); show(); return null;
            }))); dialog.show(); return null;
        });
    }
}
