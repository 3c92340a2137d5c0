/*
 * Keeps a local record, tied to one device ID, of pinned pair digests, pair-to-contact links,
 * blocked pair IDs and pending removals, all persisted as one JSON file. Every operation on a
 * connection first calls check, which rejects revoked pairs and pairs whose transcript digest
 * differs from the pinned one. pin records the digest on first use. Each change rewrites the whole
 * file through save.
 */
package com.dradezo.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayLocalPins {
    final AtomicFile file;
    final String deviceID;
    JSONObject pins;
    JSONObject contacts;
    final Set<String> revoked = new HashSet<>();
    final Set<String> pending = new HashSet<>();

    /**
     * A stored record for a different device ID is ignored and the object starts empty, so the
     * next save replaces it; a file over 256 KiB throws.
     */
    RelayLocalPins(Context context, String deviceID) throws Exception {
        this.file = new AtomicFile(
                new File(context.getNoBackupFilesDir(), RelayTransport.localName("relay-connections-v1.json"))
        );
        this.deviceID = deviceID;
        pins = new JSONObject();
        contacts = new JSONObject();
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return;
        byte[] data = file.readFully();
        if (data.length > 256 * 1024) throw new IOException();
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (!deviceID.equals(root.getString("deviceID"))) return;
        pins = root.getJSONObject("pins");
        // A record without contacts loads with an empty map.
        contacts = root.optJSONObject("contacts");
        if (contacts == null) contacts = new JSONObject();
        for (int i = 0; i < root.getJSONArray("revoked").length(); i++) {
            revoked.add(root.getJSONArray("revoked").getString(i));
        }
        for (int i = 0; i < root.getJSONArray("pending").length(); i++) {
            pending.add(root.getJSONArray("pending").getString(i));
        }
    }

    /**
     * SHA-256 over the pair transcript, base64url encoded; a change to any field the transcript
     * covers changes the pin.
     */
    static String digest(RelayProtocol.Pair pair) throws Exception {
        return RelayProtocol.base64url(
                MessageDigest.getInstance("SHA-256").digest(RelayProtocol.pairTranscript(pair))
        );
    }

    void check(RelayPairingClient.Connection connection) throws Exception {
        // A pair never pinned passes unless revoked, so the first pin trusts whatever keys it
        // sees.
        if (revoked.contains(connection.pair.pairID)
                || (pins.has(connection.pair.pairID)
                        && !pins.getString(connection.pair.pairID).equals(digest(connection.pair)))) {
            throw new IOException("This phone’s keys changed or the connection was removed.");
        }
    }

    void pin(RelayPairingClient.Connection connection) throws Exception {
        check(connection);
        pins.put(connection.pair.pairID, digest(connection.pair));
        save();
    }

    String contact(RelayPairingClient.Connection connection) throws Exception {
        check(connection);
        // Returns null until the connection is connected and pinned, and also when no contact is
        // linked.
        if (!connection.state.equals("connected") || !pins.has(connection.pair.pairID)) return null;
        return contacts.optString(connection.pair.pairID, null);
    }

    void link(RelayPairingClient.Connection connection, String id) throws Exception {
        check(connection);
        if (!connection.state.equals("connected") || !pins.has(connection.pair.pairID)) {
            throw new IOException("Both phones must approve this connection first.");
        }
        // Throws if id is not a UUID, before anything changes.
        UUID.fromString(id);
        JSONObject previous = contacts;
        // A copy is edited and the old map restored if save fails, so the in-memory contacts never
        // run ahead of the file.
        contacts = new JSONObject(previous.toString()).put(connection.pair.pairID, id);
        try {
            save();
        } catch (Exception error) {
            contacts = previous;
            throw error;
        }
    }

    void unlink(String pairID) throws Exception {
        JSONObject previous = contacts;
        contacts = new JSONObject(previous.toString());
        contacts.remove(pairID);
        try {
            save();
        } catch (Exception error) {
            contacts = previous;
            throw error;
        }
    }

    void block(String pairID) throws Exception {
        // Blocked IDs go into both sets; removed later clears only pending, so the pair stays
        // revoked.
        revoked.add(pairID);
        pending.add(pairID);
        contacts.remove(pairID);
        save();
    }

    void removed(String pairID) throws Exception {
        pending.remove(pairID);
        save();
    }

    private void save() throws Exception {
        byte[] data = new JSONObject()
                .put("deviceID", deviceID)
                .put("pins", pins)
                .put("contacts", contacts)
                .put("revoked", new JSONArray(revoked))
                .put("pending", new JSONArray(pending))
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        // Refuses to write more than 256 KiB, the same ceiling the constructor enforces when
        // reading.
        if (data.length > 256 * 1024) throw new IOException();
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
