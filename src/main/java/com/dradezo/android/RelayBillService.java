/*
 * Moves bill records between the local ledger and the relay. sync works in three phases: it sends
 * queued outgoing bills and pending receipts, then fetches, opens, stores and acknowledges
 * incoming messages, and finally marks overdue records expired. Ledger reads and writes always go
 * through ui, which runs them on the activity's UI thread while the network calls run on the
 * caller's thread. Each sealed envelope is saved to a private file before sending and deleted only
 * after the ledger records the outcome, so a retry resends the identical message.
 */
package com.dradezo.android;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayBillService {
    final MainActivity activity;
    final RelayPairingClient client;
    final File folder;
    RelayBillService(MainActivity activity, RelayPairingClient client) throws Exception {
        this.activity = activity;
        this.client = client;
        // The outbox lives in the no-backup files directory, and construction fails if that folder
        // cannot be created.
        folder = new File(activity.getNoBackupFilesDir(), RelayTransport.localName("relay-content-v1"));
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not prepare private outbox");
    }

    <T> T ui(Callable<T> block) throws Exception {
        // Posts the block to the UI thread as a FutureTask and waits on get until it finishes. If
        // the activity has been destroyed, the task fails instead of touching the ledger.
        FutureTask<T> task = new FutureTask<>(() -> {
            if (activity.isDestroyed()) throw new IOException("Reopen sharing to finish the queued request");
            return block.call();
        });
        activity.runOnUiThread(task);
        // Unwraps the task's failure so callers see the block's own exception. A cause that is not
        // an Exception becomes a generic IOException.
        try { return task.get(); } catch (ExecutionException error) {
            throw error.getCause() instanceof Exception
                ? (Exception) error.getCause() : new IOException("Could not save bill");
        }
    }

    AtomicFile file(String messageID) throws Exception {
        // The id must decode to 32 bytes before it is used in a file name.
        RelayProtocol.decode(messageID, 32);
        return new AtomicFile(new File(folder, messageID + ".json"));
    }

    JSONObject envelope(RelayPairingClient.Connection connection, JSONObject record,
                        boolean receipt) throws Exception {
        // A receipt and the bill it answers use separate message ids, and therefore separate
        // files.
        String messageID = record.getString(receipt ? "receiptMessageID" : "messageID");
        AtomicFile encrypted = file(messageID);
        byte[] bytes;
        // The .bak file counts too, because AtomicFile keeps it during a write and readFully
        // restores from it.
        if (encrypted.getBaseFile().exists() || new File(encrypted.getBaseFile() + ".bak").exists()) {
            bytes = encrypted.readFully();
            // A stored envelope is rejected rather than sent if it exceeds 20000 bytes, or if its
            // id, pair or sender does not match this record and device.
            if (bytes.length > 20000) throw new IOException();
            JSONObject stored = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!stored.getString("id").equals(messageID) ||
                !stored.getString("pairID").equals(connection.pair.pairID) ||
                !stored.getString("senderID").equals(client.identity.advertisement().getString("deviceID")))
                throw new IOException();
            return stored;
        }
        // With no stored envelope yet, the decision reply or the bill is sealed and written to
        // disk before it is ever sent.
        JSONObject plain = receipt ? RelayBills.decision(record) : record.getJSONObject("bill");
        JSONObject sealed = client.identity.sealBill(connection, plain, messageID);
        FileOutputStream output = null;
        try {
            output = encrypted.startWrite();
            output.write(sealed.toString().getBytes(StandardCharsets.UTF_8));
            encrypted.finishWrite(output);
            return sealed;
        } catch (Exception error) {
            // failWrite discards the partial write, so a later call reseals instead of reading a
            // broken file.
            if (output != null) encrypted.failWrite(output);
            throw error;
        }
    }

    /**
     * Builds fresh pins for this device. Throws unless the pair is still pinned, the connection is
     * still connected, and its proofs and approvals still verify at the current time.
     */
    RelayLocalPins checked(RelayPairingClient.Connection connection) throws Exception {
        RelayLocalPins pins = new RelayLocalPins(activity, client.identity.advertisement().getString("deviceID"));
        pins.check(connection);
        if (!pins.pins.has(connection.pair.pairID) || !connection.state.equals("connected") ||
            !client.identity.verifyEstablished(connection.pair, connection.proofs,
                connection.approvals, RelayPairingClient.now()))
            throw new IOException("Connection is no longer approved");
        return pins;
    }

    void sync(List<RelayPairingClient.Connection> connections) throws Exception {
        JSONArray records = ui(() -> RelayBills.records(activity.ledger()));
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            // A record needs work in two cases: it is still queued, or it is incoming with a
            // receipt id whose receipt has not been sent.
            boolean sendReceipt = record.getString("direction").equals("incoming") &&
                WireModel.has(record, "receiptMessageID") && !record.optBoolean("receiptSent");
            if (!record.getString("state").equals("queued") && !sendReceipt) continue;
            RelayPairingClient.Connection connection = null;
            // If several connected candidates share the pair id, the last one wins. With none, the
            // record simply waits for a later sync.
            for (RelayPairingClient.Connection candidate : connections)
                if (candidate.pair.pairID.equals(record.getString("pairID")) &&
                    candidate.state.equals("connected")) connection = candidate;
            if (connection == null) continue;
            RelayLocalPins pins = checked(connection);
            String peerID = client.identity.role(connection.pair).equals("inviter") ?
                connection.pair.recipientID : connection.pair.inviterID;
            // A record addressed to a different device than the pair's current peer aborts the
            // whole sync.
            if (!record.getString("peerDeviceID").equals(peerID)) throw new IOException();
            // A bill is held back while the pair is linked to a different person than the record
            // names. Receipts are sent regardless.
            if (!sendReceipt && !Objects.equals(pins.contact(connection), record.optString("contactID", null)))
                continue;
            JSONObject envelope = envelope(connection, record, sendReceipt);
            String messageID = envelope.getString("id"), recordID = record.getString("id");
            // An expired envelope is never sent. A receipt gets a fresh message id so the next
            // sync seals a new one, while a bill becomes expired. The old file is removed only
            // after the ledger is saved.
            if (envelope.getLong("expiresAt") <= RelayPairingClient.now()) {
                ui(() -> {
                    JSONObject updated = activity.ledger();
                    JSONObject stored = WireModel.find(RelayBills.records(updated), recordID);
                    if (stored != null) {
                        if (sendReceipt) stored.put("receiptMessageID",
                            RelayProtocol.base64url(PortableCrypto.random(32)));
                        else stored.put("state", "expired");
                        if (!activity.installLedger(updated)) throw new IOException("Could not save expired outbox item");
                    }
                    return null;
                });
                file(messageID).delete();
                continue;
            }
            JSONObject response = client.call("/v1/bills", new JSONObject().put("action", "send")
                .put("message", envelope));
            // The relay must confirm it stored exactly this id. Otherwise this throws, the file
            // stays, and the same envelope is resent next time.
            if (!response.optBoolean("stored") || !messageID.equals(response.optString("id")))
                throw new IOException();
            // Approval is rechecked after the network call and before the record is marked.
            checked(connection);
            ui(() -> {
                JSONObject updated = activity.ledger();
                JSONObject stored = WireModel.find(RelayBills.records(updated), recordID);
                if (stored != null) {
                    if (sendReceipt) stored.put("receiptSent", true);
                    else if (stored.getString("state").equals("queued"))
                        stored.put("state", "sent")
                            .put("expiresAtUnix", envelope.getLong("expiresAt"));
                    if (!activity.installLedger(updated)) throw new IOException("Sent, but could not save status. Retry safely.");
                }
                return null;
            });
            // The file is deleted only after the status is saved. If saving throws, the file
            // remains for a retry.
            file(messageID).delete();
        }

        JSONArray messages = client.call("/v1/bills", new JSONObject().put("action", "list"))
            .getJSONArray("messages");
        // More than 8 listed messages aborts the sync before any is opened.
        if (messages.length() > 8) throw new IOException();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            RelayPairingClient.Connection connection = null;
            for (RelayPairingClient.Connection candidate : connections)
                if (candidate.pair.pairID.equals(message.getString("pairID")) &&
                    candidate.state.equals("connected")) connection = candidate;
            if (connection == null) continue;
            RelayLocalPins pins = checked(connection);
            // openBill runs before the ledger step, so a message that fails to open throws here
            // and is never acknowledged.
            JSONObject payload = client.identity.openBill(connection, message);
            String contactID = pins.contact(connection);
            ui(() -> {
                JSONObject original = activity.ledger();
                JSONObject updated = RelayBills.receive(original, message, payload, contactID);
                // The ledger is written only when receive returned something different, so a
                // delivery that changes nothing causes no write.
                if (!updated.toString().equals(original.toString()) && !activity.installLedger(updated))
                    throw new IOException("Could not save received bill. It will be retried.");
                return null;
            });
            // A message is acknowledged only after the ledger holds the result. A failed save
            // throws first, which leaves the message on the relay for the next sync.
            client.call("/v1/bills", new JSONObject().put("action", "acknowledge")
                .put("messageID", message.getString("id")));
        }

        ui(() -> {
            JSONObject ledger = activity.ledger();
            JSONArray items = RelayBills.records(ledger);
            boolean changed = false;
            for (int index = 0; index < items.length(); index++) {
                JSONObject record = items.getJSONObject(index);
                // A record without expiresAtUnix defaults to Long.MAX_VALUE, so this pass never
                // expires it.
                if (Set.of("pending", "sent").contains(record.optString("state")) &&
                    record.optLong("expiresAtUnix", Long.MAX_VALUE) <= RelayPairingClient.now()) {
                    record.put("state", "expired");
                    changed = true;
                }
            }
            if (changed && !activity.installLedger(ledger)) throw new IOException();
            return null;
        });
    }
}
