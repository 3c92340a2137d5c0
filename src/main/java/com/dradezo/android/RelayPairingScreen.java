/*
 * Runs the screen for pairing this phone with other phones over a relay service, linking each
 * approved phone to a person on the local ledger and starting bill or photo sends from it. Every
 * network step goes through work, which runs it on one background thread and then repaints on the
 * main thread. refresh is the core step: it lists connections, skips revoked ones, checks proofs
 * and pins, stores the verified list and syncs bills. The fields are shared between render and the
 * background tasks, and the busy flag lets only one task run at a time. open starts a polling
 * loop, and close must be called to stop the executor and both handlers.
 */
package com.dradezo.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayPairingScreen {
    final MainActivity activity;
    final FeatureScreens features;
    /**
     * A single thread runs queued tasks strictly in order, and it is the only thread that creates
     * client and pins.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set on the main thread before a task is queued and cleared on the main thread after it ends;
     * while it is true, work ignores new requests and most buttons are disabled.
     */
    boolean busy = false;
    /**
     * Becomes true only when refresh gets through every connection; until then polling does
     * nothing and render offers only loading and activation.
     */
    boolean registered = false;
    String message = "Connect once, then send using your saved connections.";
    String focusContactID;
    /**
     * Replaced as a whole by refresh with the filtered, verified list, and read by render and
     * revealScannedInvitation.
     */
    List<RelayPairingClient.Connection> connections = new ArrayList<>();
    /**
     * client and pins stay null until the first task runs, so render checks pins for null before
     * reading it.
     */
    RelayPairingClient client;
    RelayLocalPins pins;
    /**
     * Holds pair digests whose comparison box the user ticked; keying by digest keeps the tick
     * across re-renders that rebuild every card.
     */
    final Set<String> compared = new HashSet<>();
    /**
     * Prefills the paste field when the options dialog reopens, so the text survives a failed
     * claim.
     */
    String pastedCode = "";
    AlertDialog qrDialog;
    /**
     * ID read from the invitation currently shown as a QR; it is cleared together with qrDialog
     * when that dialog is dismissed.
     */
    String shownInvitationID;
    /**
     * Carries only the polling loop, so startUpdates can reset it without dropping other
     * callbacks.
     */
    final Handler connectionHandler = new Handler(Looper.getMainLooper());
    final Handler handler = new Handler(Looper.getMainLooper());
    RelayPairingScreen(MainActivity activity, FeatureScreens features) {
        this.activity = activity;
        this.features = features;
    }
    void open() {
        // The focus is captured here so the navigation callback restores the same person when this
        // page is revisited.
        String focused = focusContactID;
        activity.navigation.show("connections:" + focused, () -> { focusContactID = focused; open(); }, false);
        activity.current = null;
        // The page is set before render because work and the polling loop both refuse to act
        // unless the page equals "relay-pairing".
        activity.page = "relay-pairing";
        render();
        startUpdates();
    }

    void startUpdates() {
        // Clearing pending callbacks first means calling open again never leaves two polling loops
        // running.
        connectionHandler.removeCallbacksAndMessages(null);
        connectionHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // The return comes before the reschedule, so the loop ends for good once the
                // activity is destroyed or the page changes.
                if (activity.isDestroyed() || !activity.page.equals("relay-pairing")) return;
                // A tick is skipped, but the loop kept alive, unless the screen is registered,
                // idle, in the foreground and either security is off or authorized; the first tick
                // comes after 5 seconds, then one every 3 seconds.
                if (registered && !busy && activity.security.foregroundActive
                    && (!activity.security.enabled() || activity.security.authorized)) {
                    work(() -> refresh(), true);
                }
                connectionHandler.postDelayed(this, 3000);
            }
        }, 5000);
    }

    /**
     * Stops the executor so no further task runs, and drops every pending callback on both
     * handlers.
     */
    void close() { executor.shutdownNow(); handler.removeCallbacksAndMessages(null); connectionHandler.removeCallbacksAndMessages(null); }

    /**
     * Builds a fingerprint from each connection's pair ID, state, proof roles and approval roles.
     * The TreeSets and the final sort make the result independent of list or map order. For
     * example, a peer posting its proof changes "[inviter]" to "[inviter, recipient]", so work
     * sees a difference and repaints after a poll.
     */
    String connectionState() {
        List<String> states = new ArrayList<>();
        for (RelayPairingClient.Connection connection : connections) {
            states.add(connection.pair.pairID + "|" + connection.state + "|"
                + new TreeSet<>(connection.proofs.keySet()) + "|"
                + new TreeSet<>(connection.approvals.keySet()));
        }
        Collections.sort(states);
        return states.toString();
    }

    /**
     * Lets tasks throw checked exceptions, which work turns into the on-screen message.
     */
    interface Task { void run() throws Exception; }
    void work(Task task) {
        work(task, false);
    }

    void work(Task task, boolean automatic) {
        // Requests made while busy or off this page are dropped silently, not queued.
        if (busy || !activity.page.equals("relay-pairing")) return;
        // Both snapshots are taken on the main thread before the task, for the after-task
        // comparison.
        String beforeConnections = connectionState();
        String beforeBills = activity.model.toString();
        busy = true;
        // A manual action repaints at once so its buttons show as disabled; background polls skip
        // this so the screen stays still.
        if (!automatic) render();
        executor.execute(() -> {
            String error = null;
            try {
                if (client == null) {
                    client = new RelayPairingClient(activity);
                    pins = new RelayLocalPins(activity, client.identity.advertisement().getString("deviceID"));
                }
                task.run();
            } catch (Exception exception) {
                // Unreachable host or timeout gives a fixed network message. Any other IOException
                // with a message is shown word for word, which is how the texts thrown by refresh
                // and choosePerson reach the user. Everything else, such as JSON errors, gives the
                // generic nothing-approved message.
                error = exception instanceof UnknownHostException || exception instanceof SocketTimeoutException ? "Could not reach the private service. Check the connection and try again."
                    : exception instanceof IOException && exception.getMessage() != null ? exception.getMessage()
                    : "Could not verify the connection. Nothing was approved. Refresh before retrying.";
            }
            String result = error;
            activity.runOnUiThread(() -> {
                // busy and the message are set before the page check, so leaving the page mid-task
                // never leaves busy stuck on.
                busy = false;
                if (result != null) message = result;
                if (activity.isDestroyed() || !activity.page.equals("relay-pairing")) return;
                revealScannedInvitation();
                // Repaint when the action was manual, failed, or changed either fingerprint; a
                // poll that finds identical state causes no render.
                if (!automatic || result != null || !beforeConnections.equals(connectionState()) || !beforeBills.equals(activity.model.toString())) render();
            });
        });
    }
    /**
     * Builds a new list and assigns it only after the loop, so any failed check throws, leaves
     * connections and registered unchanged, and shows the error.
     */
    void refresh() throws Exception {
        List<RelayPairingClient.Connection> fresh = new ArrayList<>();
        for (RelayPairingClient.Connection connection : client.list()) {
            if (pins.revoked.contains(connection.pair.pairID)) continue;
            // Checked against local pins before proofs are fetched.
            pins.check(connection);
            connection = client.proof(connection);
            if (connection.state.equals("connected")) {
                // A connected pair must pass full verification of its proofs and approvals at the
                // current time, and only then is it pinned.
                if (!client.identity.verifyEstablished(connection.pair, connection.proofs, connection.approvals, RelayPairingClient.now()))
                    throw new IOException("Connection proof could not be verified.");
                pins.pin(connection);
            } else {
                // For a pending pair only the other side's key proof is checked, and only if it
                // has been posted. The peer role is always the opposite of this phone's role.
                String mine = client.identity.role(connection.pair);
                String peer = mine.equals("inviter") ? "recipient" : "inviter";
                if (connection.proofs.containsKey(peer) && !client.identity.verifyPeerKeyProof(connection.proofs.get(peer), connection.pair, mine, RelayPairingClient.now()))
                    throw new IOException("Device key proof did not match. Remove this connection.");
            }
            fresh.add(connection);
        }
        connections = fresh;
        registered = true;
        message = "Connections loaded. Review received bills here and photos in Notes and photo vault. Nothing is accepted automatically.";
        // Bill sync uses the verified list; if it throws, the new list and registered stay set,
        // but the error replaces the success message.
        new RelayBillService(activity, client).sync(fresh);
    }

    EditText input(String hint, boolean secret) {
        EditText input = features.input(activity.body, hint, "");
        // Secret inputs are masked as passwords.
        if (secret) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return input;
    }

    /**
     * Rebuilds the whole screen from the fields on every call, so any state change only needs
     * another render.
     */
    void render() {
        activity.screen("Connections & sharing");
        features.info(activity.body, "Connect a friend’s phone once, link it to a person, then send bills or photos using the saved connection. No QR scan is needed for each send.");
        features.info(activity.body, "Optional Pro cloud sharing. Purchase verification sends only purchase evidence and device public keys; bill and photo contents stay encrypted.");
        // Any failure finding the focused person just omits that line.
        if (focusContactID != null) try {
            JSONObject contact = WireModel.find(activity.model.getJSONArray("contacts"), focusContactID);
            if (contact != null) features.info(activity.body, "Sharing for " + WireModel.displayName(contact) + ". Choose their linked phone below, or link an approved phone to this existing person.");
        } catch (Exception ignored) {}
        features.info(activity.body, "A replacement phone gets new keys and must be connected again. Compare the full code with your friend in person or over a trusted call before approving.");
        features.info(activity.body, message);
        activity.button(activity.body, registered ? "Refresh connections & bills" : "Load my connections", () -> work(this::refresh)).setEnabled(!busy);
        if (!registered) {
            activity.button(activity.body, "Activate Pro cloud access", () -> {
                if (!features.requirePro()) return;
                // Activation and refresh run in one task, so registered flips only if both
                // succeed.
                work(() -> { client.activateOwnedPro(); refresh(); });
            }).setEnabled(!busy);
            features.info(activity.body, "Already purchased? Restore Pro in Pro access first. You keep access to saved records and can recover or delete a backup without buying again.");
        }
        if (registered) {
            activity.button(activity.body, "Connect another phone", () -> connectOptions()).setEnabled(!busy);
            activity.button(activity.body, "Send or receive private photos", features.vault::openRelayPhotos);
            new RelayBillScreens(this).inbox();
            for (RelayPairingClient.Connection connection : connections) connection(connection);
            // Iterates over a copy of pins.pending. Each retry revokes on the server, then marks
            // the pair removed locally, then refreshes. The label shows the last six characters of
            // the ID.
            if (pins != null) for (String blocked : new ArrayList<>(pins.pending)) {
                activity.button(activity.body, "Retry removal · " + blocked.substring(blocked.length() - 6), () -> work(() -> {
                    client.revoke(blocked); pins.removed(blocked); refresh();
                })).setEnabled(!busy);
            }
        }
        activity.button(activity.body, "Back to my profile", activity::profile).setEnabled(!busy);
    }
    /**
     * The text is read and the field cleared on the main thread before the task is queued.
     */
    private void enrol(EditText input) {
        String invitation = input.getText().toString().trim();
        input.setText("");
        work(() -> { client.enrol(invitation); refresh(); });
    }

    AlertDialog connectOptions() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        AlertDialog options = new AlertDialog.Builder(activity).setTitle("Connect another phone").setView(box).setNegativeButton("Close", null).create();
        // The invitation is created on the worker thread, and the QR is posted back to the main
        // thread, because showQR builds views.
        activity.button(box, "Show my connection QR", () -> { options.dismiss(); work(() -> { String invitation = client.invitation(); activity.runOnUiThread(() -> showQR(invitation)); }); });
        activity.button(box, "Scan phone QR", () -> { options.dismiss(); features.scanCamera(this::claim); });
        EditText code = features.input(box, "Paste a received connection code", pastedCode);
        // The code is saved before claiming so it is still there to retry if the claim fails.
        activity.button(box, "Connect using pasted code", () -> { pastedCode = code.getText().toString().trim(); options.dismiss(); claim(pastedCode); });
        options.show();
        return options;
    }

    /**
     * pastedCode is cleared only after client.claim returns; the following refresh loads the new
     * pending connection.
     */
    void claim(String text) { work(() -> { client.claim(text); pastedCode = ""; refresh(); }); }
    void connection(RelayPairingClient.Connection item) {
        try {
            // This phone's role in the pair decides which of the two device IDs belongs to the
            // other phone.
            String mine = client.identity.role(item.pair), peer = mine.equals("inviter") ? "recipient" : "inviter";
            String phoneID = mine.equals("inviter") ? item.pair.recipientID : item.pair.inviterID;
            String safeID = RelayLocalPins.digest(item.pair);
            LinearLayout card = activity.card();
            activity.label(card, "Phone · " + phoneID.substring(phoneID.length() - 6), 20, activity.purple);
            if (item.state.equals("connected")) {
                features.info(card, "Approved on both phones");
                contactActions(card, item);
            } else {
                // A pending pair shows the comparison code taken from the pair, for both users to
                // check against each other.
                activity.label(card, RelayProtocol.comparisonCode(item.pair), 19, activity.purple).setTextIsSelectable(true);
                features.info(card, "Both phones must show this exact code. If it differs, remove this connection and start again.");
                if (item.approvals.containsKey(mine)) { features.info(card, "You approved. Waiting for the other phone."); }
                else {
                    CheckBox comparison = new CheckBox(activity); comparison.setText("I compared the full code with my friend"); comparison.setTextColor(activity.muted); comparison.setChecked(compared.contains(safeID)); card.addView(comparison);
                    // The tick is read on the main thread at click time and passed to approve; the
                    // approved connection is pinned before refresh checks it again.
                    Button approve = activity.button(card, "Approve this phone", () -> { boolean verified = compared.contains(safeID); work(() -> { RelayPairingClient.Connection approved = client.approve(item, verified); pins.pin(approved); refresh(); }); });
                    // Approve needs all three: not busy, the code comparison ticked, and the other
                    // phone's key proof present. The listener below applies the same rule.
                    approve.setEnabled(!busy && compared.contains(safeID) && item.proofs.containsKey(peer));
                    comparison.setEnabled(!busy);
                    comparison.setOnCheckedChangeListener((button, checked) -> {
                        if (checked) compared.add(safeID); else compared.remove(safeID);
                        approve.setEnabled(!busy && checked && item.proofs.containsKey(peer));
                    });
                    if (!item.proofs.containsKey(peer)) features.info(card, "Waiting for the other phone’s key proof. Refresh on both phones.");
                }
            }
            // The block comes first, so it is recorded even if the server revoke throws. The list
            // is replaced, not changed in place, since render may be reading it. removed is
            // called only after revoke succeeds, and the retry buttons in render repeat that same
            // pair of calls.
            activity.button(card, "Remove connection", () -> work(() -> { pins.block(item.pair.pairID); List<RelayPairingClient.Connection> rest = new ArrayList<>(connections); rest.remove(item); connections = rest; client.revoke(item.pair.pairID); pins.removed(item.pair.pairID); refresh(); })).setEnabled(!busy);
        } catch (Exception exception) { features.info(activity.body, "Could not verify this phone. Nothing was approved."); }
    }

    void contactActions(LinearLayout card, RelayPairingClient.Connection item) throws Exception {
        // The contact stays null both when the phone was never linked and when the linked person
        // has been deleted; the message below tells these cases apart.
        String linked = pins.contact(item);
        JSONObject contact = linked == null ? null : WireModel.find(activity.model.getJSONArray("contacts"), linked);
        if (contact == null) {
            features.info(card, linked == null ? "Choose who this phone belongs to on your ledger." : "The linked person is no longer in this ledger. Choose another person.");
            // An unlinked phone preselects the person this screen was opened for, if any.
            activity.button(card, "Link to a person", () -> choosePerson(item, focusContactID));
        } else {
            features.info(card, "Linked to: " + WireModel.displayName(contact));
            features.info(card, "Balance: " + features.balance(WireModel.balance(activity.model, linked, WireModel.now())));
            activity.button(card, "Open person", () -> activity.contact(linked));
            activity.button(card, "Send a bill for review", () -> new RelayBillScreens(this).compose(item, linked));
            activity.button(card, "Send private photos", features.vault::openRelayPhotos);
            activity.button(card, "Add outstanding bill", () -> outstandingBill(linked));
            activity.button(card, "Change linked person", () -> choosePerson(item, linked));
            activity.button(card, "Unlink person", () -> new AlertDialog.Builder(activity)
                .setTitle("Unlink this person?")
                .setMessage("Keeps the phone connection, person and all bills. Removes only this local association.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Unlink", (dialog, ignored) -> features.attempt(() -> { pins.unlink(item.pair.pairID); render(); return null; }))
                .show());
            features.info(card, "Bills saved here are private records. Linking does not send them or mean the other person agrees.");
        }
    }

    void choosePerson(RelayPairingClient.Connection item, String current) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        List<String> ids = new ArrayList<>(); List<String> names = new ArrayList<>();
        // Index 0 holds a null ID meaning "create a new person", so ids and names stay parallel
        // with the spinner positions.
        ids.add(null); names.add("Create a new person");
        try {
            JSONArray contacts = activity.model.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) { JSONObject contact = contacts.getJSONObject(i); ids.add(contact.getString("id")); names.add(WireModel.displayName(contact)); }
        } catch (Exception exception) { activity.error("Could not read people", exception); return; }
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
        // indexOf returns -1 for an ID not in the list, which Math.max turns into the create-new
        // entry.
        spinner.setSelection(Math.max(0, ids.indexOf(current)));
        box.addView(spinner);
        EditText input = features.input(box, "New person’s name", "");
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // The name field is active only when create-new is chosen.
                input.setEnabled(position == 0);
            }
            @Override public void onNothingSelected(AdapterView<?> adapter) {}
        });
        features.info(box, "Choose an existing person to keep their bills and payments together. Linking or changing this phone does not move or send bills.");
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(current == null ? "Link phone to a person" : "Change linked person")
            .setView(box).setNegativeButton("Cancel", null).setPositiveButton("Save link", null).create();
        // The click handler is replaced after show, so a failed save keeps the dialog open; it is
        // dismissed only on the success paths.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String selectedID = ids.get(spinner.getSelectedItemPosition());
            String requestedName = input.getText().toString();
            // Refreshes first, so the link uses a freshly verified connection; a pair that is no
            // longer connected aborts with the IOException message.
            work(() -> {
                refresh();
                RelayPairingClient.Connection verified = null;
                for (RelayPairingClient.Connection candidate : connections)
                    if (candidate.pair.pairID.equals(item.pair.pairID) && candidate.state.equals("connected")) verified = candidate;
                if (verified == null) throw new IOException("That connection is no longer approved. Your records have not changed.");
                RelayPairingClient.Connection finalVerified = verified;
                // Ledger changes run on the main thread, after checking again that the screen is
                // still active.
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || !activity.page.equals("relay-pairing")) return;
                    try {
                        PairedContactLedger.Selection selection = PairedContactLedger.person(activity.ledger(), selectedID, requestedName);
                        // A new person is installed into the ledger before linking; if installing
                        // fails, nothing more happens and the dialog stays open.
                        if (selection.created() && !activity.installLedger(selection.ledger())) return;
                        try { pins.link(finalVerified, selection.contactID()); }
                        catch (Exception exception) {
                            // If linking fails after a new person was created, that person already
                            // exists, so the dialog closes and the message says to choose them on
                            // retry rather than create a duplicate.
                            if (!selection.created()) throw exception;
                            dialog.dismiss(); message = "Person saved, but the phone link could not be saved. Choose that existing person when you retry."; render(); return;
                        }
                        dialog.dismiss(); message = "Phone linked to the person on this ledger. No bills were sent."; render();
                    } catch (Exception exception) { input.setError(exception.getMessage()); }
                });
            });
        }));
        dialog.show();
    }
    void outstandingBill(String contactID) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        features.info(box, "Enter the amount still unpaid, after any earlier payments. Saves only on this phone; it does not notify the other person.");
        Spinner direction = new Spinner(activity);
        direction.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[] { "They owe me", "I owe them" }));
        box.addView(direction);
        features.info(box, "Amount in " + activity.model.optString("currencyCode", "AUD"));
        EditText amount = features.input(box, "0.00", ""); amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        features.info(box, "Description");
        EditText description = features.input(box, "Description", "Outstanding bill"); description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(240) });
        // A one-element array so the date listener can replace the value; it starts at local
        // midnight today, converted by swiftSeconds.
        final double[] date = { ExchangeCodec.swiftSeconds(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) };
        Button billDate = activity.button(box, "Bill date: " + LocalDate.now(), () -> {});
        billDate.setOnClickListener(view -> {
            Calendar initial = Calendar.getInstance();
            // Seconds since 2001-01-01 back to Unix milliseconds
            initial.setTimeInMillis((long) ((date[0] + 978307200d) * 1000));
            new DatePickerDialog(activity, (picker, year, month, day) -> {
                // clear zeroes the time fields, so the chosen day is stored as local midnight.
                Calendar selected = Calendar.getInstance(); selected.clear(); selected.set(year, month, day);
                date[0] = ExchangeCodec.swiftSeconds(selected.getTimeInMillis());
                // The picker's month counts from zero, hence the +1 for display.
                billDate.setText("Bill date: " + year + "-" + (month + 1) + "-" + day);
            }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DATE)).show();
        });
        // The ID is generated once per dialog, so repeated Save taps after an error reuse the same
        // bill ID.
        String id = WireModel.id();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Add outstanding bill").setView(box).setNegativeButton("Cancel", null).setPositiveButton("Save bill", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // Position 0, "They owe me", is passed as true; parsing the amount is left to the
                // ledger call, and its error message is shown on the amount field.
                JSONObject updated = PairedContactLedger.bill(activity.ledger(), contactID, id, amount.getText().toString(), description.getText().toString(), date[0], direction.getSelectedItemPosition() == 0);
                if (activity.installLedger(updated)) { dialog.dismiss(); activity.contact(contactID); activity.toast("Outstanding bill saved on this phone"); }
            } catch (Exception exception) { amount.setError(exception.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Runs after every task. Once a listed connection carries the shown invitation ID, the other
     * phone has claimed it, so the QR closes and the message asks for code comparison.
     */
    void revealScannedInvitation() {
        if (qrDialog == null || !qrDialog.isShowing() || shownInvitationID == null) return;
        for (RelayPairingClient.Connection item : connections) if (shownInvitationID.equals(item.pair.invitationID)) {
            qrDialog.dismiss(); message = "Code scanned — compare the full matching code below before approving. Scanning alone has not approved this connection."; activity.toast("Code scanned — review the connection"); return;
        }
    }

    void showQR(String invitation) {
        // The invitation is parsed and checked against the current time before display; on failure
        // nothing is shown and qrDialog stays unset.
        try { shownInvitationID = RelayProtocol.readInvitationCode(invitation, RelayPairingClient.now(), "dradezo-relay-production").id; }
        catch (Exception ignored) { activity.toast("Could not verify this QR invitation"); return; }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
        try {
            Bitmap bitmap = features.qr(invitation);
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setContentDescription("Device connection QR");
            // -1 is MATCH_PARENT, so the image spans the width at a fixed 290dp height.
            box.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(290)));
        } catch (Exception exception) { activity.toast("Could not create QR image"); return; }
        features.info(box, "Expires after ten minutes. One phone can claim this invitation. Scanning does not approve a connection.");
        activity.button(box, "Copy connection code", () -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DradeZo connection", invitation)));
        activity.button(box, "Send connection code", () -> {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invitation);
            activity.startActivity(Intent.createChooser(send, "Send connection code"));
        });
        activity.button(box, "Share QR image", () -> {
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The bitmap is generated again at share time and written as PNG.
                features.qr(invitation).compress(Bitmap.CompressFormat.PNG, 100, png);
                features.shareBytes(png.toByteArray(), "DradeZo-connection-QR.png", "image/png");
            } catch (Exception exception) { activity.toast("Could not share QR image"); }
        });
        // Done triggers a refresh so a claim by the other phone shows up.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Your connection QR").setView(box).setPositiveButton("Done", (ignored, button) -> work(this::refresh)).create();
        // Clearing both fields on dismiss stops revealScannedInvitation from acting on a closed
        // dialog.
        dialog.setOnDismissListener(ignored -> { handler.removeCallbacksAndMessages(null); qrDialog = null; shownInvitationID = null; });
        qrDialog = dialog;
        dialog.show();
    }

}
