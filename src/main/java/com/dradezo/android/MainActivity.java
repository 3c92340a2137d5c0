/*
 * The app's start and hub. It owns the window (a header with the privacy eye and scan button, a
 * scrolling body every screen draws into, and the People / Borrowed / My profile tabs), the stored
 * state in files/ledger.json, the shared view helpers, and the people list, owner profile and
 * entry editor. The ledger lives in model as a validated JSONObject that only hydrate replaces;
 * screens edit a copy from ledger() and hand it to installLedger, which validates, writes and
 * hydrates. Lifecycle and result callbacks are routed to AppSecurity and FeatureScreens.
 */
package com.dradezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screens never edit model in place: they read it directly for display, take a deep copy through
 * ledger() to change, and pass the copy to installLedger. That makes model, rows and the file
 * change together or not at all.
 */
public class MainActivity extends Activity {
    /**
     * Position matters: edit() stores METHODS.get(selected position) and preselects by indexOf, so
     * a stored method missing from this list shows as the first one, "Cash".
     */
    static final List<String> METHODS = List.of("Cash", "Bank", "PayID");
    /**
     * Every screen draws into body; screen() empties it first, and card() and section() append to
     * it.
     */
    LinearLayout body;
    /** Current validated ledger; replaced only by hydrate, read by ledger() on any thread. */
    volatile JSONObject model;
    /**
     * Rebuilt by hydrate with one Row per entry, in the same order as model's entries. The list is
     * swapped whole and never edited.
     */
    List<LedgerCore.Row> rows = new ArrayList<>();
    /** Which tab is lit: "tabs" → People, "borrowed" → Borrowed, anything else → My profile. */
    String page = "tabs";
    /**
     * Id of the person the current screen belongs to, or null on home, profile and settings lists.
     * toggleArchive uses null to redraw the settings people list.
     */
    String current;
    /**
     * home() and ownerForm() make their screen the root, edit() pushes a keyed screen, and
     * onBackPressed asks back() before falling back to home or finishing.
     */
    final NavigationHistory navigation = new NavigationHistory();
    /**
     * purple marks the lit tab and the eye while details are hidden; muted is used for secondary
     * text and unlit tabs.
     */
    int purple = 0xFFB99CFF, muted = 0xFFA1A1AA;
    AppSecurity security;
    StoreBilling storeBilling;
    FeatureScreens features;
    /**
     * Read from a schema-2 file in load and passed unchanged to every writeState call, so saving
     * the ledger keeps the stored vault section.
     */
    JSONObject vaultEnvelope;
    /**
     * Set by the eye in the header. In the code shown, only people() reads it, replacing each
     * balance with "Balance hidden".
     */
    boolean detailsHidden = false;
    ScrollView scroll;
    TextView heading;
    ImageView eye;
    /**
     * Order is People, Borrowed, My profile, matching the index screen() lights. screen() also
     * casts child 0 to ImageView and child 1 to TextView, as tab() builds them.
     */
    LinearLayout[] tabs;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The tab bar is the root's first child, drawn along the bottom, so a walk of the view tree
        // meets the tabs before a screen title of the same name.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
        // The bar is 64dp tall; the content column below gets a 64dp bottom margin so scrolled
        // content never sits behind it.
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(0xFF121214); bar.setGravity(Gravity.CENTER_VERTICAL); root.addView(bar, new FrameLayout.LayoutParams(-1, dp(64), Gravity.BOTTOM));
        // The Borrowed tab calls leaveVault itself because it goes straight to
        // features.borrowed.list. People and My profile reach leaveVault through home() and
        // ownerForm().
        tabs = new LinearLayout[]{tab(bar, R.drawable.ic_nav_people, "People", this::home),
            tab(bar, R.drawable.ic_nav_box, "Borrowed", () -> { leaveVault(); features.borrowed.list(); }),
            tab(bar, R.drawable.ic_profile_person, "My profile", this::profile)};
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(-1, -1); columnParams.bottomMargin = dp(64); root.addView(column, columnParams);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12), dp(8), dp(8), dp(4)); column.addView(header);
        // With a null action the logo is 40dp wide and not tappable; only icons with actions get
        // the 44dp tappable size.
        icon(header, R.drawable.dradezo_logo, "DradeZo", null);
        // Weight 1 with zero width lets the title take all spare width, which pushes the eye and
        // scan icons to the right edge.
        heading = text("", 22, Color.WHITE); heading.setPadding(dp(10), 0, dp(4), 0); header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // The eye masks balances on the people list and, as AppSecurity.clearCover expects, hides
        // the content from accessibility services while it is on.
        eye = icon(header, R.drawable.ic_privacy_eye, "Hide details", () -> {
            // One tap flips the flag, the spoken description and the tint together, so all three
            // always agree.
            detailsHidden = !detailsHidden; eye.setContentDescription(detailsHidden ? "Show details" : "Hide details"); eye.setColorFilter(detailsHidden ? purple : Color.WHITE);
            // clearCover is called only while security.cover is null, so a cover that is already
            // showing is left alone by this toggle.
            if (security.cover == null) security.clearCover();
            // Only the People list is redrawn straight away, since that is where balances are
            // masked; any other screen keeps its current views.
            if (navigation.current != null && navigation.current.key().equals("home")) home();
        });
        // The scanner is given features::incoming as the handler for whatever it reads.
        icon(header, R.drawable.ic_scan_qr, "Scan", () -> features.scan(features::incoming));
        scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(8), dp(16), dp(24));
        // Zero height with weight 1 makes the scroll view fill the column below the header.
        scroll.addView(body); column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        security = new AppSecurity(this); storeBilling = new StoreBilling(this);
        // A read failure stops the activity, because model would stay null and every screen reads
        // it.
        try { load(); } catch (Exception problem) { throw new IllegalStateException("Saved records could not be read", problem); }
        // FeatureScreens is created only after load has set model.
        features = new FeatureScreens(this);
        // "Archive after inactivity" is a standing rule: each start applies it, writing only when someone was archived.
        try { JSONObject next = ledger(); features.settings.archive(next); if (!next.toString().equals(model.toString())) installLedger(next); } catch (Exception problem) { error("Not saved", problem); }
        // updateSecureFlag runs here, after features exists, so its vault check applies.
        updateSecureFlag(); home();
        // state is null only on a fresh launch, not on recreation, so the launch intent is handled
        // once. Handling waits for security.afterUnlock.
        if (state == null) { Intent launch = getIntent(); security.afterUnlock(() -> features.handleIntent(launch)); }
    }

    /**
     * Builds a padded header icon. Giving it an action makes it a 44dp tap target; without one it
     * is a 40dp decoration.
     */
    ImageView icon(LinearLayout parent, int drawable, String description, Runnable action) {
        ImageView view = new ImageView(this); view.setImageResource(drawable); view.setContentDescription(description);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setPadding(dp(8), dp(8), dp(8), dp(8));
        parent.addView(view, new LinearLayout.LayoutParams(dp(action == null ? 40 : 44), dp(44)));
        if (action != null) tappable(view, action);
        return view;
    }

    /**
     * Each tab is a vertical stack of a 28dp icon and then a label, sharing the bar's width
     * equally with the other tabs.
     */
    LinearLayout tab(LinearLayout bar, int drawable, String name, Runnable action) {
        LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER); tab.setContentDescription(name);
        ImageView image = new ImageView(this); image.setImageResource(drawable); tab.addView(image, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView label = text(name, 12, muted); label.setPadding(0, dp(2), 0, 0); tab.addView(label);
        bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1)); tappable(tab, action);
        return tab;
    }

    /**
     * Missing file → a blank ledger; schema 2 → its ledger and vault envelope; anything else is an
     * older flat state, kept raw as ledger-before-schema2.json and migrated. The result is written
     * whenever it changed, and an owner with no identity key pair gets one as it is written.
     */
    void load() throws Exception {
        // Uses the same files/ledger.json path as writeState.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), "ledger.json"));
        // save starts true when there is no file, so the first launch writes the blank ledger.
        JSONObject ledger; boolean save = !file.exists();
        if (save) ledger = WireModel.blank(); else {
            // The whole file is decoded as UTF-8 JSON; a parse error propagates out of load and
            // onCreate turns it into IllegalStateException.
            byte[] raw = file.readFully(); JSONObject state = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            // optInt gives 0 for a missing or non-numeric schema, which takes the migration
            // branch. The vault may be absent, leaving vaultEnvelope null.
            if (state.optInt("schema") == 2) { ledger = state.getJSONObject("ledger"); vaultEnvelope = state.optJSONObject("vault"); }
            else { java.nio.file.Files.write(new File(getFilesDir(), "ledger-before-schema2.json").toPath(), raw); ledger = StateMigration.migrate(state); save = true; }
        }
        if (!WireModel.has(ledger.getJSONObject("ownerProfile"), "identityPrivateKey")) save = true;
        // Validation runs before any write, so an invalid stored ledger throws without ledger.json
        // being overwritten.
        WireModel.ledger(ledger);
        // Writing before hydrate matters: writeState adds any missing identity key pair to this
        // same object, so the adopted model includes it. A failed write shows a dialog, but the
        // in-memory ledger is still adopted.
        if (save) writeState(ledger, vaultEnvelope);
        hydrate(ledger);
    }

    /** A deep copy of the current ledger; safe off the UI thread because model is never edited in place. */
    JSONObject ledger() {
        // JSONException is rethrown unchecked, so callers inside screen lambdas need no extra
        // handling.
        try { return WireModel.copy(model); } catch (JSONException problem) { throw new IllegalStateException(problem); }
    }

    /**
     * Steps run in the order validate, write, adopt. If validation or the write fails, model and
     * rows keep the previous ledger and the caller gets false.
     */
    boolean installLedger(JSONObject next) {
        try {
            WireModel.ledger(next);
            if (!writeState(next, vaultEnvelope)) return false;
            hydrate(next);
            return true;
        } catch (Exception problem) { error("Not saved", problem); return false; }
    }

    /**
     * Gives the ledger's owner an identity key pair when it has none (a reset or an approved
     * invitation installs one without), writes {"schema":2,"ledger":L,"vault":V} atomically (vault
     * left out when null), then reschedules reminders.
     */
    boolean writeState(JSONObject ledger, JSONObject vaultOrNull) {
        // Same path that load reads.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), "ledger.json")); FileOutputStream out = null;
        try {
            // ensure changes the passed ledger in place, so the caller's object, which
            // installLedger then hydrates, carries any new keys.
            ProfileIdentity.ensure(ledger.getJSONObject("ownerProfile"));
            byte[] data = WireModel.obj("schema", 2, "ledger", ledger, "vault", vaultOrNull).toString().getBytes(StandardCharsets.UTF_8);
            // out is cleared after finishWrite so the catch never calls failWrite on a committed
            // stream. If the write fails part way, failWrite discards it and the previous file
            // stays.
            out = file.startWrite(); out.write(data); file.finishWrite(out); out = null;
            // Reminders are refreshed only after a successful write, so they always follow the
            // saved ledger.
            LocalReminders.refresh(this);
            return true;
        } catch (Exception problem) {
            if (out != null) file.failWrite(out);
            error("Could not save", problem);
            return false;
        }
    }

    /** Adopts a copy of the ledger and rebuilds rows, one per entry, with Unix-millisecond times. */
    void hydrate(JSONObject ledger) throws JSONException {
        // Working on a copy means later edits to the caller's object cannot reach model.
        JSONObject next = WireModel.copy(ledger); JSONArray entries = next.getJSONArray("entries"); List<LedgerCore.Row> built = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            // A missing method becomes null and a missing isVoided becomes false; date goes
            // through millis.
            built.add(new LedgerCore.Row(e.getString("id"), e.getString("contactID"), millis(e.getDouble("date")), WireModel.kind(e), e.getLong("cents"),
                e.getString("note"), WireModel.has(e, "method") ? e.getString("method") : null, e.optBoolean("isVoided")));
        }
        // Both fields are assigned only after every entry has parsed, so a bad entry throws with
        // model and rows unchanged and still matching.
        model = next; rows = built;
    }

    /** Stored dates are seconds since 2001-01-01 UTC; 978307200 shifts them to the Unix epoch. */
    static long millis(double date) { return Math.round((date + 978307200d) * 1000d); }

    void home() {
        // Screen bodies run inside features.attempt as lambdas that return null and may throw
        // checked exceptions.
        features.attempt(() -> {
            // Steps: lock the vault, make home the navigation root, light People, clear the
            // person, then clear and title the body.
            leaveVault(); navigation.root("home", this::home); page = "tabs"; current = null; screen("People");
            button(body, "+ Add person", this::addPerson);
            people(false);
            return null;
        });
    }

    void archivedPeople() {
        features.attempt(() -> {
            // Uses features.page instead of screen, so this list is not a navigation root.
            features.page("Archived people", "archived-people", this::archivedPeople);
            features.info(body, "Archived people keep their balances and records. Open one to unarchive.");
            people(true);
            button(body, "Back to settings", features.settings::open);
            return null;
        });
    }

    /**
     * Walks contacts in stored order and shows those whose archive state matches the flag. shown
     * counts cards so the right empty-list message can appear.
     */
    void people(boolean archived) throws Exception {
        JSONArray contacts = model.getJSONArray("contacts"); int shown = 0;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i); String id = contact.getString("id");
            // A contact counts as archived exactly when it has archivedAt.
            if (WireModel.has(contact, "archivedAt") != archived) continue;
            shown++; LinearLayout card = card(); String name = WireModel.displayName(contact);
            label(card, name, 20, Color.WHITE);
            // The balance is taken as of features.asOf(), not necessarily today.
            label(card, detailsHidden ? "Balance hidden" : features.balance(WireModel.balance(model, id, features.asOf())), 15, muted);
            // id is captured per loop pass, so each card opens its own person.
            card.setContentDescription("Open " + name); tappable(card, () -> contact(id));
        }
        if (shown == 0) features.info(body, archived ? "No archived people." : "No people yet. Add someone to start keeping track.");
    }

    void addPerson() {
        EditText name = new EditText(this); name.setHint("Name"); name.setSingleLine(true);
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(20), dp(8), dp(20), 0); box.addView(name, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add person").setView(box).setNegativeButton("Cancel", null).setPositiveButton("Add", null).create();
        // The listener is replaced after showing, so a refused name keeps the dialog open.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> features.attempt(() -> {
            String text = name.getText().toString().trim();
            // Length is counted in UTF-16 characters after trimming: "   " is refused as empty,
            // and an 81-character name is refused as too long.
            if (text.isEmpty() || text.length() > 80) { name.setError("Enter a name of 1–80 characters"); toast("Enter a name of 1–80 characters"); return null; }
            JSONObject next = ledger(); String id = WireModel.id();
            // A new contact holds only a fresh id and the typed name.
            next.getJSONArray("contacts").put(WireModel.obj("id", id, "name", text));
            // The dialog closes only after the save succeeds; on failure it stays open with the
            // typed name.
            if (installLedger(next)) { dialog.dismiss(); contact(id); toast("Person added"); }
            return null;
        })));
        dialog.show();
    }

    void contact(String id) { features.detail(id); }

    /**
     * Each visit starts from a fresh copy of the stored owner profile, so unsaved draft edits from
     * an earlier visit are dropped.
     */
    void profile() { features.attempt(() -> { ownerForm(WireModel.copy(model.getJSONObject("ownerProfile"))); return null; }); }

    /** The owner's editor; draft carries typed values across redraws (photo choice, new username row). */
    void ownerForm(JSONObject draft) throws Exception {
        // Makes the profile the navigation root and lights the My profile tab.
        leaveVault(); navigation.root("profile", this::profile); page = "profile"; current = null; screen("My profile");
        LinearLayout card = section("profile-me", "Your details", "Shared only when you show your profile QR or link.");
        // The photo is held as base64 in the draft and decoded for display.
        if (WireModel.has(draft, "photo")) features.photo(card, PortableCrypto.bytes(draft, "photo"), 120);
        EditText name = features.input(card, "Your name", draft.optString("name")), phone = features.input(card, "Phone (optional)", draft.optString("phone"));
        List<EditText[]> names = new ArrayList<>(); JSONArray saved = WireModel.array(draft, "usernames");
        // Each saved username gets a service field and a username field, kept as a pair in names
        // for capture to read back.
        for (int i = 0; i < saved.length(); i++) names.add(new EditText[]{features.input(card, "Chat service", saved.getJSONObject(i).getString("service")), features.input(card, "Username", saved.getJSONObject(i).getString("username"))});
        button(card, "Choose profile photo", () -> features.attempt(() -> {
            // The form is captured before the asynchronous picker so typed values survive the
            // redraw that follows.
            capture(draft, name, phone, names);
            // Only the first chosen photo is used. It is processed on a work task by
            // PhotoTools.clean, and the result is stored as base64 before the form redraws.
            features.choosePhotos(photos -> { if (!photos.isEmpty()) features.work("Preparing photo…", () -> PhotoTools.clean(this, photos.get(0), 512),
                photo -> features.attempt(() -> { draft.put("photo", PortableCrypto.b64(photo)); ownerForm(draft); return null; })); });
            return null;
        }));
        // The remove button appears only while the draft has a photo.
        if (WireModel.has(draft, "photo")) button(card, "Remove photo", () -> features.attempt(() -> { capture(draft, name, phone, names); draft.remove("photo"); ownerForm(draft); return null; }));
        button(card, "+ Add chat username", () -> features.attempt(() -> {
            // capture runs first and always puts a usernames array, so getJSONArray finds one even
            // for a profile that had none. The new row is blank, and capture keeps it only once a
            // field is filled.
            capture(draft, name, phone, names); draft.getJSONArray("usernames").put(WireModel.obj("id", WireModel.id(), "service", "", "username", "")); ownerForm(draft); return null;
        }));
        button(card, "Save profile", () -> features.attempt(() -> {
            capture(draft, name, phone, names);
            // The limit is checked on the trimmed name that capture stored.
            WireModel.require(draft.getString("name").length() <= 80, "Enter a name up to 80 characters");
            JSONObject next = ledger(), owner = next.getJSONObject("ownerProfile");
            // Each of the four keys is copied or removed, so a phone or photo cleared in the form
            // is removed from the stored owner too.
            for (String key : List.of("name", "phone", "usernames", "photo")) if (WireModel.has(draft, key)) owner.put(key, draft.get(key)); else owner.remove(key);
            // Reopening through profile() redraws from the stored profile rather than the draft.
            if (installLedger(next)) { profile(); toast("Profile saved"); }
            return null;
        }));
        features.profileActions();
    }

    /** Copies the form into the draft; username rows with both fields blank are dropped. */
    void capture(JSONObject draft, EditText name, EditText phone, List<EditText[]> names) throws JSONException {
        draft.put("name", name.getText().toString().trim());
        // A blank phone removes the key instead of storing an empty string.
        if (phone.getText().toString().isBlank()) draft.remove("phone"); else draft.put("phone", phone.getText().toString().trim());
        JSONArray values = new JSONArray();
        for (EditText[] pair : names) {
            String service = pair[0].getText().toString().trim(), username = pair[1].getText().toString().trim();
            // Every kept row gets a fresh id on each capture, so ids do not carry over between
            // redraws.
            if (!service.isEmpty() || !username.isEmpty()) values.put(WireModel.obj("id", WireModel.id(), "service", service, "username", username));
        }
        draft.put("usernames", values);
    }

    /**
     * Entry editor. A new entry is appended; an existing one is replaced through WireModel.correct,
     * so every change adds to its history. Remove / restore flips isVoided the same way.
     */
    void edit(String contactID, LedgerCore.Row rowOrNull, LedgerCore.Kind kind) {
        features.attempt(() -> {
            // Only the row's id is used; the entry itself is looked up again in the current model.
            JSONObject entry = rowOrNull == null ? null : WireModel.find(model.getJSONArray("entries"), rowOrNull.id());
            WireModel.require(rowOrNull == null || entry != null, "Entry no longer exists");
            // The key is the kind for a new entry and the entry id for an existing one, so each
            // editor has its own navigation key.
            navigation.show("entry:" + contactID + ":" + (entry == null ? kind.name() : rowOrNull.id()), () -> edit(contactID, rowOrNull, kind), false);
            page = "tabs"; current = contactID; screen(entry != null ? "Edit entry" : kind.payment() ? "Record payment" : "Add entry");
            LinearLayout card = card();
            features.info(card, "Type");
            Spinner type = new Spinner(this); type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Arrays.stream(LedgerCore.Kind.values()).map(k -> k.label).toArray(String[]::new)));
            type.setSelection(kind.ordinal()); card.addView(type);
            // Cents are shown with two decimals: 1234 → "12.34", 5 → "0.05".
            EditText amount = features.input(card, "Amount", entry == null ? "" : BigDecimal.valueOf(entry.getLong("cents"), 2).toPlainString());
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            EditText note = features.input(card, "Note (up to 240 characters)", entry == null ? "" : entry.getString("note"));
            Spinner method = new Spinner(this); method.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, METHODS));
            // indexOf is -1 for a new entry or an unknown method, and Math.max turns that into
            // index 0.
            method.setSelection(Math.max(0, METHODS.indexOf(entry == null ? "" : entry.optString("method")))); card.addView(method);
            // The payment method shows only while a payment kind is chosen.
            method.setVisibility(kind.payment() ? View.VISIBLE : View.GONE);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { method.setVisibility(LedgerCore.Kind.values()[position].payment() ? View.VISIBLE : View.GONE); }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            // A one-element array lets the picker callback replace the date that Save reads.
            double[] date = {entry == null ? WireModel.now() : entry.getDouble("date")};
            // The empty action is a placeholder that the listener below replaces.
            Button when = button(card, "Date: " + day(millis(date[0])), () -> {});
            when.setOnClickListener(v -> {
                Calendar c = Calendar.getInstance(); c.setTimeInMillis(millis(date[0]));
                // The picked day is set to local midnight and converted back to stored seconds
                // through ExchangeCodec.swiftSeconds.
                DatePickerDialog picker = new DatePickerDialog(this, (ignored, year, month, dayOfMonth) -> { c.set(year, month, dayOfMonth, 0, 0, 0); date[0] = ExchangeCodec.swiftSeconds(c.getTimeInMillis()); when.setText("Date: " + day(c.getTimeInMillis())); },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // Days after today cannot be picked.
                picker.getDatePicker().setMaxDate(System.currentTimeMillis()); picker.show();
            });
            button(card, "Save entry", () -> features.attempt(() -> {
                LedgerCore.Kind chosen = LedgerCore.Kind.values()[type.getSelectedItemPosition()];
                long cents = LedgerCore.parse(amount.getText().toString());
                WireModel.require(note.getText().length() <= 240, "Notes must be 240 characters or fewer.");
                // An edit starts from a copy of the stored entry, so fields the form does not
                // show, such as id, contactID and isVoided, carry over.
                JSONObject replacement = entry == null ? WireModel.obj("id", WireModel.id(), "contactID", contactID) : WireModel.copy(entry);
                // method is removed first and added back only for payment kinds, so turning a
                // payment into another kind drops it.
                replacement.put("date", date[0]).put("kind", chosen.name()).put("cents", cents).put("note", note.getText().toString()).remove("method");
                if (chosen.payment()) replacement.put("method", METHODS.get(method.getSelectedItemPosition()));
                saveEntry(contactID, replacement);
                return null;
            }));
            if (entry != null) {
                boolean voided = entry.optBoolean("isVoided");
                // Remove and Restore go through saveEntry with isVoided flipped on a copy, so the
                // change is recorded like any other correction.
                button(card, voided ? "Restore entry" : "Remove entry", () -> features.attempt(() -> { saveEntry(contactID, WireModel.copy(entry).put("isVoided", !voided)); return null; }));
                if (WireModel.array(entry, "changes").length() > 0) features.info(card, "Edited " + WireModel.array(entry, "changes").length() + " time(s); earlier versions are kept in its history.");
            }
            // Cancel is added to the body below the card and returns to the person's detail.
            button(body, "Cancel", () -> features.detail(contactID));
            return null;
        });
    }

    void saveEntry(String contactID, JSONObject replacement) throws Exception {
        JSONObject next = ledger(); JSONArray entries = next.getJSONArray("entries");
        // The lookup runs on the fresh copy, so a match is an element of this same entries array.
        JSONObject existing = WireModel.find(entries, replacement.getString("id"));
        if (existing == null) entries.put(replacement);
        else for (int i = 0; i < entries.length(); i++) if (entries.getJSONObject(i) == existing) entries.put(i, WireModel.correct(existing, replacement));
        // The person's detail is shown only after a successful save; on failure the editor stays
        // open.
        if (installLedger(next)) { features.detail(contactID); toast("Entry saved"); }
    }

    /** Archives, or unarchives with a snooze stamp so auto-archive waits a full period again. */
    void toggleArchive(String id) {
        features.attempt(() -> {
            // The person is looked up in a fresh copy, so an earlier removal gives the error below
            // instead of a stale write.
            JSONObject next = ledger(), person = WireModel.find(next.getJSONArray("contacts"), id);
            WireModel.require(person != null, "Person no longer exists");
            boolean archived = WireModel.has(person, "archivedAt");
            // Both stamps use WireModel.now(); unarchiving clears archivedAt and records the
            // snooze time.
            if (archived) { person.remove("archivedAt"); person.put("archiveSnoozedAt", WireModel.now()); } else person.put("archivedAt", WireModel.now());
            // On a failed save the current screen is left as it is.
            if (!installLedger(next)) return null;
            // Manage people has no person selected; a person's profile page redraws itself.
            if (current == null) features.settings.people(); else if (navigation.current != null) navigation.current.render().run(); else contact(id);
            toast(archived ? "Person unarchived" : "Person archived");
            return null;
        });
    }

    /** Leaving the vault for a tab locks it, as its own "Back to profile" does. */
    void leaveVault() {
        // It acts only when the vault is active; the flag is cleared before updateSecureFlag so
        // FLAG_SECURE can be lifted.
        if (features.vault.active) { features.vault.active = false; features.vault.lock(); updateSecureFlag(); }
    }

    void updateSecureFlag() {
        // The window is secured while app security is on or the vault is open. The null check
        // covers calls made before features exists.
        if (security.enabled() || (features != null && features.vault.active)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    void screen(String title) {
        // The background is reset too, since a screen may have set one on body.
        body.removeAllViews(); body.setBackground(null); heading.setText(title);
        // For example, page "borrowed" lights index 1, and "profile" or any other value lights
        // index 2.
        int lit = page.equals("tabs") ? 0 : page.equals("borrowed") ? 1 : 2;
        for (int i = 0; i < tabs.length; i++) {
            int color = i == lit ? purple : muted; tabs[i].setSelected(i == lit);
            ((ImageView) tabs[i].getChildAt(0)).setColorFilter(color); ((TextView) tabs[i].getChildAt(1)).setTextColor(color);
        }
        // Each new screen starts at the top of the scroll view.
        scroll.scrollTo(0, 0);
    }

    Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(16);
        button.setBackground(surface(0xFF3A2A5E, 0xFF2A1F45, 0xFF6B50A8, 14)); button.setOnClickListener(v -> action.run());
        // In a vertical parent the button spans the full width; in a horizontal row, weight 1
        // splits the width evenly among buttons.
        LinearLayout.LayoutParams params = parent.getOrientation() == LinearLayout.VERTICAL ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(2), dp(5), dp(2), dp(5)); parent.addView(button, params);
        return button;
    }

    TextView label(LinearLayout parent, String text, int sp, int color) { TextView view = text(text, sp, color); parent.addView(view); return view; }

    TextView text(String text, int sp, int color) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color); view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    LinearLayout card() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(surface(0xFF1E1D22, 0xFF16151A, 0xFF34313C, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(10); body.addView(card, params);
        return card;
    }

    LinearLayout section(String key, String title, String subtitle) {
        LinearLayout card = card(); card.setTag(key);
        label(card, title, 20, Color.WHITE);
        if (subtitle != null && !subtitle.isEmpty()) label(card, subtitle, 14, muted);
        return card;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(64) = 176 and dp(8) = 22.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    Drawable surface(int start, int end, int stroke, int radiusDp) {
        // Colours run from start at the top to end at the bottom, with a 1dp border in stroke.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, end});
        drawable.setCornerRadius(dp(radiusDp)); drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Views are also made focusable, so they can be reached without touch.
     */
    void tappable(View view, Runnable action) { view.setClickable(true); view.setFocusable(true); view.setOnClickListener(v -> action.run()); }

    /**
     * The spacer is 1 pixel wide and dp tall, used only for vertical space.
     */
    void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    void error(String title, Exception problem) {
        // An exception with no message, such as a bare NullPointerException, shows "Something went
        // wrong (NullPointerException)".
        String message = problem.getMessage() == null || problem.getMessage().isBlank() ? "Something went wrong (" + problem.getClass().getSimpleName() + ")" : problem.getMessage();
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * A new formatter is made on each call; it uses the device locale and default time zone.
     */
    String day(long unixMillis) { return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(unixMillis)); }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newest intent.
        super.onNewIntent(intent); setIntent(intent);
        security.afterUnlock(() -> features.handleIntent(intent));
    }

    @Override protected void onStart() {
        super.onStart();
        // Security and billing are refreshed on every return to the foreground.
        security.foreground(); storeBilling.refresh();
        // A vault locked while the app was away redraws its unlock form.
        if (features.vault.refresh) features.vault.open();
    }

    /**
     * Security and the vault are told before super.onStop runs.
     */
    @Override protected void onStop() { security.background(); features.vault.background(); super.onStop(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A request that security.result claims ends there; any other result is passed to features
        // once the app is unlocked.
        if (!security.result(request, result)) security.afterUnlock(() -> features.activityResult(request, result, data));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the first permission result is checked.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED; Runnable retry = null;
        // Request 401 refreshes reminders whatever the outcome and has no retry.
        if (request == 401) { LocalReminders.refresh(this); if (!granted) toast("Notifications are off for DradeZo"); return; }
        // Each retry field is cleared before use, so a repeated result cannot run the same retry
        // twice.
        if (request == 402) { retry = features.vault.cameraPermission; features.vault.cameraPermission = null; }
        if (request == 403) { retry = features.cameraPermission; features.cameraPermission = null; }
        if (request == 404) { retry = features.vault.networkPermission; features.vault.networkPermission = null; }
        // The retry runs only when permission was granted; otherwise a toast explains why nothing
        // happened.
        if (retry != null && granted) retry.run(); else if (retry != null) toast("Permission not granted");
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // Navigation history is tried first. Only when it has nothing to go back to does this
        // method go home, or finish when home is already shown.
        if (navigation.back()) return;
        if (navigation.current == null || !navigation.current.key().equals("home")) home(); else finish();
    }

    @Override protected void onDestroy() {
        // Null checks cover the case where onCreate threw in load before features and storeBilling
        // were set.
        if (features != null) { if (features.relayPairing != null) features.relayPairing.close(); features.vault.lock(); }
        if (storeBilling != null) storeBilling.close();
        super.onDestroy();
    }
}
