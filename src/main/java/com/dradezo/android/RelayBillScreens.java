/*
 * Builds the bill-sharing dialogs on top of the pairing screen, reusing its activity, feature
 * helpers, local pins and client. inbox lists incoming bills that are still pending and opens
 * review for each one. compose picks one of the person's ledger entries, turns it into a payload
 * and queues it in the ledger outbox. review records accept or decline for an incoming bill, and
 * history shows every record. Each action only edits the ledger through installLedger and then
 * asks the pairing screen to refresh, which is where sending and retrying happen.
 */
package com.dradezo.android;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayBillScreens {
    /**
     * The pairing screen supplies the activity, features, pins and client. The send and review
     * flows also set its message and start its refresh.
     */
    final RelayPairingScreen sharing;
    final MainActivity activity;
    final FeatureScreens features;
    RelayBillScreens(RelayPairingScreen sharing) {
        this.sharing = sharing;
        activity = sharing.activity;
        features = sharing.features;
    }

    /**
     * Adds one review button for each record that is both incoming and pending. The button carries
     * only the record id, so review reloads the current ledger rather than using this snapshot.
     */
    void inbox() {
        features.attempt(() -> {
            LinearLayout page = activity.section("relay-bills", "Bills to review", "");
            JSONArray records = RelayBills.records(activity.model);
            int pending = 0;
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                if (!record.optString("direction").equals("incoming") ||
                    !record.optString("state").equals("pending")) continue;
                pending++;
                JSONObject bill = record.getJSONObject("bill");
                activity.button(page, "Review: " + bill.optString("senderName") + " · " +
                    features.money(bill.getLong("cents")), () -> review(record.optString("id")));
            }
            // The counter covers only the records that got buttons, so other states never hide
            // this notice.
            if (pending == 0) features.info(page, "No bills waiting for review");
            activity.button(page, "Sent bills & history", this::history);
            return null;
        });
    }

    LinearLayout form() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        return layout;
    }

    /**
     * requirePro gates the whole flow. Candidates come from walking the entries from last to
     * first, keeping only this person's sale and purchase entries that are not voided. matches and
     * options are parallel lists, so one spinner position indexes both.
     */
    void compose(RelayPairingClient.Connection connection, String contactID) {
        if (!features.requirePro()) return;
        features.attempt(() -> {
            JSONArray entries = activity.model.getJSONArray("entries");
            List<JSONObject> matches = new ArrayList<>();
            List<String> options = new ArrayList<>();
            for (int index = entries.length() - 1; index >= 0; index--) {
                JSONObject entry = entries.getJSONObject(index);
                if (!contactID.equals(entry.optString("contactID")) || entry.optBoolean("isVoided") ||
                    !Set.of("sale", "purchase").contains(entry.optString("kind"))) continue;
                matches.add(entry);
                options.add(entry.optString("note") + " · " + features.money(entry.getLong("cents")));
            }
            // With no candidate entry there is nothing to bill, so the dialog is never built.
            if (matches.isEmpty()) {
                activity.toast("Add an outstanding bill for this person first");
                return null;
            }
            LinearLayout form = form();
            Spinner source = new Spinner(activity);
            source.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, options));
            form.addView(source);
            EditText price = features.input(form, "Amount still unpaid", "");
            price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The description starts from the first candidate, which is also the spinner's initial
            // selection.
            EditText note = features.input(form, "Description", matches.get(0).optString("note"));
            note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(240)});
            // Choosing a different entry copies its note and clears the amount, so an amount typed
            // for one entry is never sent with another.
            source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                    note.setText(matches.get(index).optString("note"));
                    price.setText("");
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            features.info(form, "Enter the unpaid amount after earlier payments. Your friend reviews it be" +
                "fore adding it. Sending and accepting do not record a payment.");
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Send a bill for review")
                .setView(form).setNegativeButton("Cancel", null)
                .setPositiveButton("Send for review", null).create();
            // The send listener is attached after the dialog shows, replacing the builder's null
            // listener. Because of this, a failed send keeps the dialog open and shows the error
            // on the amount field.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    String original = matches.get(source.getSelectedItemPosition()).getString("id");
                    JSONObject payload = RelayBills.prepareBill(activity.ledger(), contactID, original,
                        price.getText().toString(), note.getText().toString());
                    // The pin check and contact comparison run just before queuing, because the
                    // connection may have been linked to another person while the dialog was open.
                    sharing.pins.check(connection);
                    if (!contactID.equals(sharing.pins.contact(connection)))
                        throw new Exception("Person link changed. Choose again.");
                    // The peer is whichever side of the pair this device is not. The record stores
                    // the peer so the sending step can later confirm it is still the same device.
                    String peerID = sharing.client.identity.role(connection.pair).equals("inviter") ?
                        connection.pair.recipientID : connection.pair.inviterID;
                    // The random 32-byte value becomes the outbox message id that sealing and the
                    // outbox file name use later.
                    JSONObject updated = RelayBills.queue(activity.ledger(), connection.pair.pairID, peerID,
                        contactID, original, payload, RelayProtocol.base64url(PortableCrypto.random(32)));
                    // Only a saved ledger closes the dialog and starts a refresh. When
                    // installLedger returns false the dialog stays open and nothing is queued.
                    if (activity.installLedger(updated)) {
                        dialog.dismiss();
                        sharing.message = "Bill saved to the outbox. Refresh retries safely if sending fails.";
                        sharing.work(sharing::refresh);
                    }
                } catch (Exception error) { price.setError(error.getMessage()); }
            }));
            dialog.show();
            return null;
        });
    }

    /**
     * Reloads the record by id and returns quietly if it is no longer in the ledger.
     */
    void review(String recordID) {
        features.attempt(() -> {
            JSONObject record = WireModel.find(RelayBills.records(activity.model), recordID);
            if (record == null) return null;
            JSONObject bill = record.getJSONObject("bill");
            LinearLayout form = form();
            features.info(form, "From: " + bill.getString("senderName"));
            features.info(form, bill.getString("currencyCode") + " " +
                features.money(bill.getLong("cents")));
            features.info(form, bill.getString("note"));
            features.info(form, bill.getString("kind").equals("sale") ?
                "They say you owe them this amount." : "They say they owe you this amount.");
            features.info(form, "Bill date: " + Documents.date(bill.getLong("dateUnix") - 978307200L));
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Index 0 pairs a null id with Create new person, which keeps ids and names aligned
            // with spinner positions.
            ids.add(null);
            names.add("Create new person");
            JSONArray contacts = activity.model.getJSONArray("contacts");
            for (int index = 0; index < contacts.length(); index++) {
                JSONObject contact = contacts.getJSONObject(index);
                ids.add(contact.getString("id"));
                names.add(WireModel.displayName(contact));
            }
            Spinner person = new Spinner(activity);
            person.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, names));
            // Preselects the person already linked to the record. A missing or unknown contactID
            // makes indexOf return -1, which max turns into 0, Create new person.
            person.setSelection(Math.max(0, ids.indexOf(record.optString("contactID", null))));
            form.addView(person);
            EditText name = features.input(form, "New person’s name", bill.optString("senderName"));
            CheckBox recorded = new CheckBox(activity);
            recorded.setText("Already recorded — do not add it again");
            form.addView(recorded);
            features.info(form, "Accept adds an outstanding entry unless Already recorded is selected. Dec" +
                "line leaves all balances unchanged. Neither records a payment.");
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Review bill").setView(form)
                .setNegativeButton("Close", null).setNeutralButton("Decline", null)
                .setPositiveButton("Accept", null).create();
            dialog.setOnShowListener(ignored -> {
                // Accept and Decline share one listener, and the captured button constant tells
                // them apart. Both replace the dialog's default handlers, so an error keeps the
                // dialog open and appears on the name field.
                for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL})
                    dialog.getButton(button).setOnClickListener(view -> {
                        try {
                            // decide receives the chosen person id, where null means create a
                            // person from the name field, and whether the bill is already
                            // recorded.
                            JSONObject updated = RelayBills.decide(activity.ledger(), recordID,
                                button == AlertDialog.BUTTON_POSITIVE, ids.get(person.getSelectedItemPosition()),
                                name.getText().toString(), recorded.isChecked());
                            if (activity.installLedger(updated)) {
                                dialog.dismiss();
                                sharing.message = "Decision saved. Your encrypted reply will retry on refresh.";
                                sharing.work(sharing::refresh);
                            }
                        } catch (Exception error) { name.setError(error.getMessage()); }
                    });
            });
            dialog.show();
            return null;
        });
    }

    /**
     * Read-only list, from the last record to the first, of each record's note, direction and
     * state, placed inside a scroll view so long histories fit.
     */
    void history() {
        features.attempt(() -> {
            LinearLayout form = form();
            JSONArray records = RelayBills.records(activity.model);
            if (records.length() == 0) features.info(form, "No shared bills yet");
            for (int index = records.length() - 1; index >= 0; index--) {
                JSONObject record = records.getJSONObject(index);
                features.info(form, record.getJSONObject("bill").optString("note") + " · " +
                    record.getString("direction") + " · " + record.getString("state"));
            }
            ScrollView scroller = new ScrollView(activity);
            scroller.addView(form);
            new AlertDialog.Builder(activity).setTitle("Shared bill history").setView(scroller)
                .setPositiveButton("Close", null).show();
            return null;
        });
    }
}
