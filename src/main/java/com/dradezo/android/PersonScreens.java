/*
 * Builds the screens for one contact: a dealings list with a running balance, search and an as-of
 * date filter, plus the profile, safety-code check, profile and appearance editors, shared-update
 * history and the export of statements or invitations. Every screen reads the contact by id from
 * the ledger afresh rather than holding it, so edits made elsewhere show on the next draw. Changes
 * are written into the ledger object returned by activity.ledger(), committed through
 * activity.installLedger, and the matching screen is redrawn only when that install reports
 * success. The as-of cutoff and the show-removed flag live on the shared FeatureScreens, so every
 * screen here and its redraws see the same filter.
 */
package com.dradezo.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonScreens {
    /**
     * Shared screen helpers and state, including the as-of cutoff, date filter and showRemoved
     * flag that persist across redraws.
     */
    final FeatureScreens features;
    final MainActivity activity;
    /**
     * Contact id that every screen here looks up in the ledger's contacts array; a screen never
     * caches the contact object between draws.
     */
    final String id;

    PersonScreens(FeatureScreens features, String id) {
        this.features = features;
        this.activity = features.activity;
        this.id = id;
    }

    /**
     * Looks the contact up again on each call and throws through WireModel.require with a readable
     * message if it was deleted, so callers inside features.attempt need no null check.
     */
    JSONObject person() throws Exception {
        JSONObject person = WireModel.find(activity.ledger().getJSONArray("contacts"), id);
        WireModel.require(person != null, "Person no longer exists");
        return person;
    }

    void detail() {
        features.attempt(() -> {
            // Registers this screen under a per-person route with itself as the redraw callback,
            // so going back or returning here rebuilds it from current data.
            activity.navigation.show("person:" + id, this::detail, false);
            // Records the cutoff this detail view was drawn with, on the shared helper.
            features.lastDetailCutoff = features.asOf();
            JSONObject person = person();
            activity.current = id;
            activity.page = "tabs";
            activity.screen(WireModel.displayName(person));
            activity.body.removeAllViews();
            // Applied before the header so the chosen background sits behind every view added
            // below.
            backdrop(person);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            activity.body.addView(header);
            TextView back = activity.text("‹", 32, Color.WHITE);
            back.setGravity(Gravity.CENTER);
            back.setContentDescription("All contacts");
            header.addView(back, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(52)));
            activity.tappable(back, activity::home);
            TextView title = activity.text(WireModel.displayName(person), 21, Color.WHITE);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setContentDescription("Open person profile: " + WireModel.displayName(person));
            header.addView(title, new LinearLayout.LayoutParams(0, activity.dp(56), 1));
            activity.tappable(title, this::profile);
            // Two header buttons from one loop: false gives the "+" add-entry button, true gives
            // the "−" payment button.
            for (boolean payment : new boolean[] { false, true })
            {
                TextView fab = activity.text(payment ? "−" : "+", 30, activity.purple);
                fab.setGravity(Gravity.CENTER);
                fab.setContentDescription(payment ? "Record payment" : "Add entry");
                fab.setBackground(activity.surface(0xFF292929, 0xFF1A1A1A, 0xFF3B3B3B, 24));
                LinearLayout.LayoutParams fabParams = new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48));
                fabParams.leftMargin = activity.dp(4);
                header.addView(fab, fabParams);
                // The payment kind is chosen at tap time from the current total: a balance of 0 or
                // 500 gives received, while −500 gives paid; the plus button always opens a sale.
                activity.tappable(fab, () -> activity.edit(id, null, payment
                        ? total() >= 0L ? LedgerCore.Kind.received : LedgerCore.Kind.paid
                        : LedgerCore.Kind.sale));
            }

            activity.gap(activity.body, 18);
            EditText search = features.input(activity.body, "Find an item or payment", "");
            features.searchStyle(search);

            LinearLayout filter = activity.card();
            // Stored dates are seconds since 2001-01-01 UTC; 978307200 shifts them to the Unix epoch.
            activity.button(filter, "As of " + activity.day(
                    Math.round((features.asOf() + 978307200d) * 1000d)), () -> {
                        Calendar initial = Calendar.getInstance();
                        initial.setTimeInMillis(Math.round(
                                (features.asOf() + 978307200d) * 1000d));
                        new DatePickerDialog(activity, (datePicker, year, month, day) -> {
                            initial.set(year, month, day, 23, 59, 59);
                            // Calendar months are zero-based, so one is added before passing the
                            // date on; picking March sends 3.
                            features.dateFilter.select(year, month + 1, day,
                                    Clock.systemDefaultZone());
                            detail();
                        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                                initial.get(Calendar.DAY_OF_MONTH)).show();
                    });
            // The large figure is the balance at the as-of cutoff, not including later entries.
            activity.label(filter, features.balance(total()), 28, activity.purple);
            // The note and the return-to-today button appear only while the filter points at a
            // past date.
            if (features.dateFilter.isHistorical(Clock.systemDefaultZone()))
            {
                features.info(filter, "Viewing a selected date. Later entries are hidden from this balance and list.");
                activity.button(filter, "Show today’s balance & payments", () -> {
                    features.dateFilter.today();
                    detail();
                });
            }
            LinearLayout entries = new LinearLayout(activity);
            entries.setOrientation(LinearLayout.VERTICAL);
            activity.body.addView(entries);

            // Redraws only the entry list, leaving header, search box and filter card in place; it
            // runs once below and again on every keystroke.
            Runnable draw = () -> features.attempt(() -> {
                entries.removeAllViews();
                // The query is lowercased once; an empty query matches every entry because every
                // string contains "".
                String query = search.getText().toString().toLowerCase(Locale.ROOT);
                JSONArray all = activity.ledger().getJSONArray("entries");
                List<JSONObject> ordered = new ArrayList<>();
                for (int index = 0; index < all.length(); index++) {
                    JSONObject entry = all.getJSONObject(index);
                    // Only this contact's entries dated on or before the cutoff are kept, so later
                    // entries never reach the running totals or the list.
                    if (entry.getString("contactID").equals(id)
                            && entry.getDouble("date") <= features.asOf())
                        ordered.add(entry);
                }
                // Sorted oldest first so the running balance builds up in date order; entries
                // without a date sort as NaN through optDouble.
                ordered.sort(Comparator.comparingDouble(entry -> entry.optDouble("date")));
                // Balance after each entry, keyed by entry id, built from the whole cut-off
                // history before search and removed filtering, so a hidden entry still counts in
                // the figures of the entries after it.
                Map<String, Long> after = new HashMap<>();
                long running = 0;
                for (JSONObject entry : ordered) {
                    running += WireModel.delta(entry);
                    after.put(entry.getString("id"), running);
                }
                // Reversed after the totals are built so the list shows newest first while each
                // card keeps its chronological running balance.
                Collections.reverse(ordered);
                // Holds the last month header printed; a new header is added only when the month
                // of the next shown entry differs, so filtered-out entries never produce headers.
                String month = "";
                for (JSONObject entry : ordered) {
                    // Removed entries are skipped unless the profile's "Show removed entries" box
                    // is ticked.
                    if (!features.showRemoved && entry.optBoolean("isVoided")) continue;
                    // Search covers the note and payment method together; an entry with note
                    // "Rent" and method "Cash" matches "cash".
                    String text = (entry.optString("note") + " " + entry.optString("method"))
                            .toLowerCase(Locale.ROOT);
                    if (!text.contains(query)) continue;
                    // Entry dates are converted to epoch milliseconds the same way as the as-of
                    // label above.
                    long when = Math.round((entry.getDouble("date") + 978307200d) * 1000d);
                    String group = new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                            .format(new Date(when));
                    if (!group.equals(month)) {
                        activity.label(entries, group, 20, activity.muted);
                        month = group;
                    }
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
                    card.setBackground(activity.surface(0xFF25232B, 0xFF19181E, 0xFF3B3541, 22));
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.topMargin = activity.dp(10);
                    entries.addView(card, cardParams);
                    activity.label(card, WireModel.kind(entry).label + " · "
                            + features.money(entry.getLong("cents")), 18, Color.WHITE);
                    features.info(card, entry.getString("note"));
                    features.info(card, activity.day(when)
                            + (WireModel.has(entry, "method") ? " · " + entry.getString("method") : "")
                            + (entry.optBoolean("isVoided") ? " · Removed" : ""));
                    // Shows the running balance stored for this entry during the chronological
                    // pass.
                    features.info(card, "After entry: " + features.balance(after.get(entry.getString("id"))));
                    // Editing goes through the matching row in activity.rows by id; if no row matches,
                    // the tap does nothing.
                    Runnable edit = () -> {
                        for (LedgerCore.Row row : activity.rows)
                            if (row.id().equals(entry.optString("id")))
                                activity.edit(id, row, row.kind());
                    };
                    activity.tappable(card, edit);
                    LinearLayout actions = new LinearLayout(activity);
                    card.addView(actions);
                    smallAction(actions, "✎ Edit", edit);
                    // A receipt is offered only for payment kinds that are not removed, scoped to
                    // this entry and the current cutoff.
                    if (WireModel.kind(entry).payment() && !entry.optBoolean("isVoided"))
                        smallAction(actions, "Receipt", () -> features.documents.statement(
                                id, entry.optString("id"), features.asOf()));
                    // The History action appears only when the entry holds at least one earlier
                    // recorded value.
                    if (WireModel.array(entry, "changes").length() > 0)
                        smallAction(actions, "History", () -> new AlertDialog.Builder(activity)
                                .setTitle("Previous recorded values")
                                .setMessage(historyText(entry))
                                .setPositiveButton("Close", null)
                                .show());
                    // Adds vertical padding to the text lines of the card; the actions row is a
                    // LinearLayout, not a TextView, so it keeps its own spacing.
                    for (int child = 0; child < card.getChildCount(); child++) {
                        View view = card.getChildAt(child);
                        if (view instanceof TextView)
                            view.setPadding(0, activity.dp(3), 0, activity.dp(3));
                    }
                }
                return null;
            });
            // Only onTextChanged reacts, redrawing the list after each edit to the search box.
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    draw.run();
                }

                public void afterTextChanged(Editable s) {
                }
            });
            draw.run();
            return null;
        });
    }

    void safety() {
        features.attempt(() -> {
            JSONObject person = person();
            // The key shown on this screen is captured now so the confirm step can detect a change
            // made in between.
            String expected = person.getString("identityKey");
            features.page("Check safety code");
            activity.label(activity.body, WireModel.displayName(person), 24, Color.WHITE);
            activity.label(activity.body, ProfileIdentity.safety(
                    PortableCrypto.bytes(person, "identityKey")), 22, activity.purple);
            features.info(activity.body,
                    "Compare this with their My safety code screen in person or through a channel you already trust. This confirms the profile key only; it does not approve dealings or verify a legal identity.");
            CheckBox checked = new CheckBox(activity);
            checked.setText("We compared the code and it matches");
            activity.body.addView(checked);
            // Confirming requires the box ticked and re-reads the contact from the ledger; if its
            // identityKey no longer equals the key that was displayed, the confirmation is refused
            // so a stale code is never marked verified.
            activity.button(activity.body, "Confirm matching safety code", () -> features.attempt(() -> {
                WireModel.require(checked.isChecked(), "Compare the code with the person first");
                JSONObject saved = activity.ledger();
                JSONObject current = WireModel.find(saved.getJSONArray("contacts"), id);
                WireModel.require(current != null && expected.equals(
                        current.optString("identityKey")), "Profile changed; compare the latest code again");
                // Stores the compared key as verified and clears the changed flag before
                // committing, then shows the profile.
                current.put("verifiedIdentityKey", expected).put("identityChanged", false);
                if (activity.installLedger(saved)) {
                    profile();
                    activity.toast("Safety code confirmed");
                }
                return null;
            }));
            return null;
        });
    }

    /**
     * Adds an equal-width, 48dp-tall purple text action to a row, so two or three actions share
     * the row evenly.
     */
    void smallAction(LinearLayout parent, String label, Runnable action) {
        TextView view = activity.text(label, 14, activity.purple);
        view.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(view, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        activity.tappable(view, action);
    }

    /**
     * Balance for this contact at the current cutoff; any failure in reading the ledger yields 0
     * so headers and button choices still render.
     */
    long total() {
        try {
            return WireModel.balance(activity.ledger(), id, features.asOf());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Lists each earlier value as kind, amount and note, separated by blank lines; non-object
     * items in the changes array are skipped.
     */
    String historyText(JSONObject entry) {
        StringBuilder text = new StringBuilder();
        JSONArray changes = WireModel.array(entry, "changes");
        for (int index = 0; index < changes.length(); index++) {
            JSONObject old = changes.optJSONObject(index);
            if (old != null) text.append(old.optString("kind")).append(" · ")
                    .append(features.money(old.optLong("cents"))).append("\n")
                    .append(old.optString("note")).append("\n\n");
        }
        return text.toString();
    }

    void profile() {
        features.attempt(() -> {
            JSONObject person = person();
            // Registers the profile route with itself as redraw, so returning from safety, edit or
            // appearance rebuilds it.
            features.page("Person profile", "person-profile:" + id, this::profile);
            activity.current = id;
            backdrop(person);
            if (WireModel.has(person, "profilePhoto"))
                features.photo(activity.body, PortableCrypto.bytes(person, "profilePhoto"), 120);
            activity.label(activity.body, WireModel.displayName(person), 26, Color.WHITE);
            if (WireModel.has(person, "identityKey"))
            {
                // Label priority: a changed identity wins over verified, which wins over never
                // compared; only the changed case uses orange text.
                activity.label(activity.body,
                        person.optBoolean("identityChanged") ? "Identity changed · compare safety code"
                                : ProfileIdentity.verified(person) ? "Safety code confirmed"
                                : "Profile safety code not yet compared",
                        16, person.optBoolean("identityChanged") ? 0xFFFFA326 : activity.purple);
                activity.button(activity.body, "Check safety code", this::safety);
            }
            // A profileID marks a contact linked to their shared profile; without one, everything
            // here was entered on this phone.
            features.info(activity.body, WireModel.has(person, "profileID")
                    ? "Their shared profile · refreshes when you import an update"
                    : "Profile saved by you");
            if (WireModel.has(person, "phone"))
                features.info(activity.body, person.getString("phone"));
            JSONArray usernames = WireModel.array(person, "usernames");
            for (int i = 0; i < usernames.length(); i++) {
                JSONObject username = usernames.getJSONObject(i);
                features.info(activity.body, username.getString("service") + " · " + username.getString("username"));
            }
            // Linked contacts can only rename locally, so the button label reflects the narrower
            // editor.
            activity.button(activity.body, WireModel.has(person, "profileID")
                    ? "Edit saved name" : "Edit profile", this::edit);
            // Import and invitation are offered only while the contact is not yet linked to a
            // profile.
            if (!WireModel.has(person, "profileID")) {
                activity.button(activity.body, "Import their profile QR",
                        () -> features.scan(raw -> features.attempt(() -> {
                            // The scanned text is decoded with a 32000 size cap and must carry
                            // kind "profile"; its value is validated before any prompt appears.
                            JSONObject envelope = WireModel.decode(raw, 32000);
                            WireModel.require(envelope.getString("kind").equals("profile"),
                                    "Scan their profile code");
                            JSONObject profile = envelope.getJSONObject("value");
                            PhotoTools.validateProfile(profile);
                            new AlertDialog.Builder(activity)
                                    .setTitle("Connect " + profile.getString("name") + "?")
                                    .setMessage("Your saved name remains " + person.getString("name")
                                            + ". Their profile photo and contact details will refresh.")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Connect", (dialog, choice) -> features.attempt(() -> {
                                        JSONObject saved = activity.ledger();
                                        WireModel.connect(saved, profile, id);
                                        if (activity.installLedger(saved)) profile();
                                        return null;
                                    })).show();
                            return null;
                        })));
                activity.button(activity.body, "Create their invitation QR",
                        () -> outgoing(true));
            }
            // Sections are keyed per person, so their state is kept separately for each contact.
            LinearLayout sharing = activity.section("person-sharing:" + id,
                    "Statements & sharing", "");
            features.info(sharing, "As of " + activity.day(
                    Math.round((features.asOf() + 978307200d) * 1000d)));
            activity.button(sharing, "Preview statement",
                    () -> features.documents.statement(id, null, features.asOf()));
            activity.button(sharing, "Other ways to share dealings",
                    () -> outgoing(false));
            features.info(sharing, "Manual update files are separate from encrypted bills sent through Connections & sharing.");
            activity.button(sharing, "Shared update history", this::history);

            LinearLayout settings = activity.section("person-settings:" + id,
                    "Person settings", "");
            activity.button(settings, "Appearance", this::appearance);
            activity.button(settings, "Reminders for this person",
                    () -> features.settings.reminder(id));
            CheckBox removed = new CheckBox(activity);
            removed.setText("Show removed entries");
            removed.setChecked(features.showRemoved);
            // Only flips the shared flag; the dealings list uses it the next time it is drawn.
            removed.setOnCheckedChangeListener((button, checked) -> features.showRemoved = checked);
            settings.addView(removed);
            activity.button(settings, WireModel.has(person, "archivedAt")
                    ? "Unarchive person" : "Archive person", () -> activity.toggleArchive(id));
            features.info(settings, "Archiving keeps their outstanding balance and records.");
            activity.button(activity.body, "Back to dealings", this::detail);
            return null;
        });
    }

    void edit() {
        features.attempt(() -> {
            // Edits a copy, so the stored contact stays untouched until Save commits it.
            editProfile(WireModel.copy(person()));
            return null;
        });
    }

    /**
     * The editor rebuilds the whole page from the draft each time, so every button that redraws
     * first calls draftName to carry the typed text into the draft.
     */
    void editProfile(JSONObject draft) {
        features.attempt(() -> {
            features.page("Edit person", "person-edit:" + id, () -> editProfile(draft));
            EditText name = features.input(activity.body, "Name on your phone",
                    draft.getString("name"));
            // Contacts without a profileID get the full editor; linked ones only get the name
            // field, and a null phone field tells draftName and Save to leave the other fields
            // alone.
            boolean local = !WireModel.has(draft, "profileID");
            EditText phone = local ? features.input(activity.body,
                    "Phone (optional)", draft.optString("phone")) : null;
            List<EditText[]> usernames = new ArrayList<>();
            JSONArray existing = WireModel.array(draft, "usernames");
            if (local) {
                if (WireModel.has(draft, "profilePhoto"))
                    features.photo(activity.body, PortableCrypto.bytes(draft, "profilePhoto"), 100);
                activity.button(activity.body, "Choose profile photo", () -> {
                    draftName(draft, name, phone, usernames);
                    features.choosePhotos(photos -> {
                        // An empty pick leaves the draft unchanged; otherwise the first photo is
                        // processed, stored base64 in the draft and the editor redrawn.
                        if (!photos.isEmpty())
                            features.work("Preparing photo…",
                                    () -> PhotoTools.clean(activity, photos.get(0), 512),
                                    photo -> features.attempt(() -> {
                                        draft.put("profilePhoto", PortableCrypto.b64(photo));
                                        editProfile(draft);
                                        return null;
                                    }));
                    });
                });
                activity.button(activity.body, "Remove photo", () -> {
                    draftName(draft, name, phone, usernames);
                    draft.remove("profilePhoto");
                    editProfile(draft);
                });
                // One service and username field pair per stored username, in array order; the
                // pairs list is what draftName reads back.
                for (int i = 0; i < existing.length(); i++) {
                    JSONObject saved = existing.getJSONObject(i);
                    usernames.add(new EditText[] {
                            features.input(activity.body, "Chat service", saved.getString("service")),
                            features.input(activity.body, "Username", saved.getString("username")) });
                }
                // Adds an empty username row after capturing the current input; draftName drops
                // rows whose fields are both blank, so an unused new row disappears on the next
                // capture.
                activity.button(activity.body, "+ Add chat username", () -> {
                    draftName(draft, name, phone, usernames);
                    features.attempt(() -> {
                        WireModel.array(draft, "usernames").put(WireModel.obj(
                                "id", WireModel.id(), "service", "", "username", ""));
                        editProfile(draft);
                        return null;
                    });
                });
            } else {
                features.info(activity.body, "Their name stays in brackets when different. Their own photo and details refresh through shared updates.");
            }
            activity.button(activity.body, "Save", () -> features.attempt(() -> {
                draftName(draft, name, phone, usernames);
                // The trimmed name must be non-blank and at most 80 characters; a name of 81
                // letters is rejected.
                WireModel.require(!draft.getString("name").isBlank()
                        && draft.getString("name").length() <= 80,
                        "Enter a name up to 80 characters");
                JSONObject saved = activity.ledger();
                JSONObject contact = WireModel.find(saved.getJSONArray("contacts"), id);
                // For local contacts each key is copied from the draft or removed if the draft
                // lacks it; for linked contacts only the name is written.
                for (String key : List.of("name", "phone", "usernames", "profilePhoto"))
                    if (local || key.equals("name"))
                        if (WireModel.has(draft, key)) contact.put(key, draft.get(key));
                        else contact.remove(key);
                // Only a successful install leaves the editor and shows the profile.
                if (activity.installLedger(saved)) profile();
                return null;
            }));
            activity.button(activity.body, "Cancel", this::profile);
            return null;
        });
    }

    /**
     * Copies form fields into the draft: the name always, phone and usernames only when a phone
     * field exists, i.e. for local contacts.
     */
    void draftName(JSONObject draft, EditText name, EditText phone,
            List<EditText[]> usernames) {
        features.attempt(() -> {
            draft.put("name", name.getText().toString().trim());
            if (phone != null) {
                draft.put("phone", phone.getText().toString());
                JSONArray values = new JSONArray();
                for (EditText[] pair : usernames) {
                    String service = pair[0].getText().toString().trim();
                    String username = pair[1].getText().toString().trim();
                    if (!service.isEmpty() || !username.isEmpty())
                        values.put(WireModel.obj("id", WireModel.id(),
                                "service", service, "username", username));
                }
                draft.put("usernames", values);
            }
            return null;
        });
    }

    void outgoing(boolean invite) {
        // Sharing is gated by requirePro and returns without building anything when it fails.
        if (!features.requirePro()) return;
        features.work("Preparing shared update…", () -> {
            JSONObject ledger = activity.ledger();
            JSONObject person = WireModel.find(ledger.getJSONArray("contacts"), id);
            // An empty profileID means the contact is not linked: invitations need that, and plain
            // updates refuse it.
            String recipient = person.optString("profileID", "");
            JSONObject profile = null;
            if (invite) {
                WireModel.require(recipient.isEmpty(), "This person is already connected");
                // Reuses a recipient id from an earlier invitation if one was stored, so repeated
                // invites to the same person carry the same id.
                recipient = person.optString("invitedProfileID", WireModel.id());
                profile = WireModel.obj("id", recipient, "name", person.getString("name"),
                        "phone", person.opt("phone"), "usernames", person.opt("usernames"));
            } else {
                WireModel.require(!recipient.isEmpty(), "Connect their profile QR first");
            }
            JSONArray entries = new JSONArray();
            for (int i = 0; i < ledger.getJSONArray("entries").length(); i++) {
                JSONObject entry = ledger.getJSONArray("entries").getJSONObject(i);
                // Only this contact's entries up to the cutoff are exported, each copied so the
                // ledger's own entries keep their contactID.
                if (entry.getString("contactID").equals(id)
                        && entry.getDouble("date") <= features.asOf()) {
                    JSONObject copy = WireModel.copy(entry);
                    copy.remove("contactID");
                    entries.put(copy);
                }
            }
            // Version 2 is used for AUD, including a ledger with no currencyCode, and 3 for any
            // other currency code.
            int version = ledger.optString("currencyCode", "AUD").equals("AUD") ? 2 : 3;
            JSONObject tab = WireModel.obj("version", version,
                    "currencyCode", ledger.optString("currencyCode", "AUD"),
                    "id", WireModel.id(), "sender", features.profileCard(false),
                    "recipientID", recipient,
                    "recipientName", person.optString("profileName", person.getString("name")),
                    "asOf", features.asOf(),
                    "entries", entries);
            WireModel.tab(tab);
            String kind = "tab";
            int limit = 32000;
            // An invitation wraps the tab with the profile built above and the recipient id, and
            // uses the smaller 2500 cap instead of 32000.
            if (invite) {
                JSONObject invitation = WireModel.obj("version", 1, "id", recipient,
                        "profile", profile, "tab", tab);
                tab = invitation;
                kind = "invite";
                limit = 2500;
            }
            String link = WireModel.link(kind, tab, limit);
            // Stores the invitation id on the contact inside this ledger object; that ledger is
            // installed only for invitations.
            if (invite) person.put("invitedProfileID", recipient);
            // The shared file starts from the same payload; plain updates swap in the true
            // profileCard and raise the cap to 400000, while invitations keep the 2500 cap and the
            // same sender.
            JSONObject file = WireModel.copy(tab);
            if (!invite) {
                file.put("sender", features.profileCard(true));
                limit = 400000;
            }
            return WireModel.obj("ledger", ledger, "link", link,
                    "file", WireModel.link(kind, file, limit),
                    "name", person.getString("name"));
        }, result -> features.attempt(() -> {
            // For invitations, a failed install stops before any code is shown, so no invitation
            // is shown whose id was not saved.
            if (invite && !activity.installLedger(result.getJSONObject("ledger"))) return null;
            // Shows the link as a code page, with its share action sending the larger file form as
            // bytes.
            features.codePage((invite ? "Invitation for " : "Update for ")
                    + result.getString("name"), result.getString("link"), () -> features.attempt(() -> {
                        features.shareBytes(result.getString("file").getBytes(StandardCharsets.UTF_8),
                                "DradeZo-update.dradezo", "application/x-dradezo");
                        return null;
                    }));
            return null;
        }));
    }

    void history() {
        features.attempt(() -> {
            features.page("Shared update history");
            JSONArray updates = WireModel.array(activity.ledger(), "approvedUpdates");
            // Walks the approvals from the end of the array, showing only those for this contact.
            for (int index = updates.length() - 1; index >= 0; index--) {
                JSONObject update = updates.getJSONObject(index);
                if (!update.getString("contactID").equals(id)) continue;
                LinearLayout card = activity.card();
                activity.label(card, update.getString("senderName"), 20, Color.WHITE);
                features.info(card, activity.day(Math.round(
                        (update.getDouble("approvedAt") + 978307200d) * 1000d)));
                // Already reverted approvals only get a note; others offer a reversal preview.
                if (WireModel.has(update, "revertedAt"))
                    features.info(card, "Reverted on this phone");
                else activity.button(card, "Review reversal", () -> features.attempt(() -> {
                    // The preview balance is read with Double.MAX_VALUE as the cutoff, so it
                    // counts all dates regardless of the as-of filter.
                    JSONObject preview = WireModel.revert(activity.ledger(), update.getString("id"));
                    new AlertDialog.Builder(activity).setTitle("Revert this approval?")
                            .setMessage("After reversal: " + features.balance(WireModel.balance(
                                    preview, id, Double.MAX_VALUE)) + "\nLater and unrelated entries stay. This changes only your phone.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Revert", (dialog, choice) -> features.attempt(() -> {
                                // The reversal is recomputed on a fresh ledger when confirmed
                                // instead of reusing the preview.
                                JSONObject reverted = WireModel.revert(activity.ledger(), update.getString("id"));
                                if (activity.installLedger(reverted)) history();
                                return null;
                            })).show();
                    return null;
                }));
            }
            return null;
        });
    }

    /**
     * Without a saved appearance the body background is left as it is; otherwise a black surface
     * with a style-specific edge colour is set first.
     */
    void backdrop(JSONObject person) {
        JSONObject appearance = person.optJSONObject("appearance");
        if (appearance == null) return;
        String style = appearance.optString("style");
        // Styles not listed here, including "standard" and "photo", fall back to a black edge.
        int edge = switch (style) {
            case "orange" -> 0xFF5A2C0D;
            case "purple" -> 0xFF4B175B;
            case "silver" -> 0xFF4C4D52;
            case "dark" -> 0xFF2F243D;
            default -> 0xFF000000;
        };
        activity.body.setBackground(activity.surface(0xFF000000, edge, 0xFF000000, 0));
        // A photo replaces the gradient only when the style is "photo" and a photo is stored;
        // other styles keep the gradient.
        if (!style.equals("photo") || !WireModel.has(appearance, "photo")) return;
        try {
            byte[] source = PortableCrypto.bytes(appearance, "photo");
            Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
            drawable.setGravity(Gravity.FILL);
            // Dimming is clamped to 0.3–0.9 and becomes the alpha of a black overlay; the default
            // 0.55 gives (int)(0.55 × 255) = 140.
            double dimming = Math.max(0.3, Math.min(0.9, appearance.optDouble("dimming", 0.55)));
            drawable.setColorFilter(Color.argb((int) (dimming * 255), 0, 0, 0),
                    PorterDuff.Mode.SRC_ATOP);
            activity.body.setBackground(drawable);
        } catch (Exception ignored) {
            // An invalid saved backdrop should not block the person screen.
        }
    }

    /**
     * Starts the editor from a copy of the saved appearance, or from standard style with 0.55
     * dimming when none exists.
     */
    void appearance() {
        features.attempt(() -> {
            JSONObject existing = person().optJSONObject("appearance");
            appearanceDraft(existing == null ? WireModel.obj("style", "standard", "dimming", 0.55)
                    : WireModel.copy(existing));
            return null;
        });
    }

    /**
     * The draft is changed in place and the page redrawn after every choice; nothing reaches the
     * ledger until Save, and Cancel returns to the profile without storing it.
     */
    void appearanceDraft(JSONObject draft) {
        features.page("Appearance", "appearance:" + id, () -> appearanceDraft(draft));
        features.info(activity.body, "Changes are local to this phone. Tap Save to apply.");
        String[] styles = { "standard", "purple", "orange", "silver", "dark" };
        String[] labels = { "Default black", "Candy purple", "Metallic orange", "Silver", "Dark gradient" };
        // Styles and labels are parallel arrays; the button for the draft's current style gets a
        // check mark.
        for (int index = 0; index < styles.length; index++) {
            String style = styles[index];
            activity.button(activity.body, labels[index]
                    + (style.equals(draft.optString("style")) ? " ✓" : ""), () -> features.attempt(() -> {
                        draft.put("style", style);
                        appearanceDraft(draft);
                        return null;
                    }));
        }
        // While a photo is kept in the draft, this switches the style back to it after another
        // style was picked.
        if (WireModel.has(draft, "photo"))
            activity.button(activity.body, "Revert", () -> features.attempt(() -> {
                draft.put("style", "photo");
                appearanceDraft(draft);
                return null;
            }));
        activity.button(activity.body, "Choose background photo", () -> features.choosePhotos(photos -> {
            if (!photos.isEmpty())
                features.work("Preparing background…",
                        () -> PhotoTools.clean(activity, photos.get(0), 1600),
                        photo -> features.attempt(() -> {
                            draft.put("photo", PortableCrypto.b64(photo)).put("style", "photo");
                            appearanceDraft(draft);
                            return null;
                        }));
        }));
        if (WireModel.has(draft, "photo"))
            activity.button(activity.body, "Remove background photo", () -> {
                // Removing the photo also resets the style to standard, so the draft never keeps
                // the photo style without a photo.
                draft.remove("photo");
                features.attempt(() -> {
                    draft.put("style", "standard");
                    appearanceDraft(draft);
                    return null;
                });
            });
        activity.button(activity.body, "Reset to default", () -> features.attempt(() -> {
            // Replaces the draft with a fresh default, dropping any photo; still only stored on
            // Save.
            appearanceDraft(WireModel.obj("style", "standard", "dimming", 0.55));
            return null;
        }));
        SeekBar dim = new SeekBar(activity);
        dim.setMax(60);
        // The bar's 0–60 range maps to 30–90% dimming: 0.55 shows as 55 − 30 = 25.
        dim.setProgress((int) (draft.optDouble("dimming", 0.55) * 100) - 30);
        activity.body.addView(dim);
        features.info(activity.body, "Background dimming: 30–90%");
        activity.button(activity.body, "Save", () -> features.attempt(() -> {
            // Converts back from the bar: progress 25 gives (25 + 30) / 100 = 0.55.
            draft.put("dimming", (dim.getProgress() + 30) / 100.0);
            JSONObject saved = activity.ledger();
            WireModel.find(saved.getJSONArray("contacts"), id).put("appearance", draft);
            // After a successful install the dealings screen is shown so the new backdrop is
            // visible at once.
            if (activity.installLedger(saved)) detail();
            return null;
        }));
        activity.button(activity.body, "Cancel", this::profile);
    }
}
