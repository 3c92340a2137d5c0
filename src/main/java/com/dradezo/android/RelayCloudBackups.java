/*
 * Moves an encrypted history backup to the relay's cloud store and back. prepare encrypts the
 * history and saves one upload request to a local pending file. upload sends that request and,
 * once the server confirms it, moves its ID and secret into a local codes map before deleting the
 * pending record. discard asks the server to drop an unconfirmed upload instead. Only one pending
 * upload may exist, so each prepare must be followed by upload or discard; download needs just a
 * recovery code.
 */
package com.dradezo.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class RelayCloudBackups {
    /**
     * Largest ciphertext, in bytes, accepted for upload or download: 8 MiB, or 8,388,608.
     */
    static final int LIMIT = 8 * 1024 * 1024;

    final Context context;
    /**
     * pending holds the single prepared request not yet confirmed as stored; codes maps backupID
     * to secret for confirmed uploads.
     */
    final AtomicFile pending;
    final AtomicFile codes;

    RelayCloudBackups(Context context) {
        this.context = context;
        pending = new AtomicFile(
                new File(context.getNoBackupFilesDir(), RelayTransport.localName("relay-cloud-pending-v1.json"))
        );
        codes = new AtomicFile(
                new File(context.getNoBackupFilesDir(), RelayTransport.localName("relay-cloud-codes-v1.json"))
        );
    }

    static String code(String identifier, String secret) {
        return "dradezo-backup:1:" + identifier + ":" + secret;
    }

    static String[] parse(String code) throws Exception {
        // The -1 limit keeps trailing empty fields, so a code ending in a colon still yields four
        // parts and its empty secret reaches the length check.
        String[] parts = code.trim().split(":", -1);
        if (parts.length != 4
                || !parts[0].equals("dradezo-backup")
                || !parts[1].equals("1")) {
            throw new IOException("Paste the complete backup recovery code");
        }
        // Both parts are decoded with an expected length of 32 only for the call's checks; the
        // decoded bytes are dropped and the text parts are returned.
        RelayProtocol.decode(parts[2], 32);
        RelayProtocol.decode(parts[3], 32);
        return new String[]{parts[2], parts[3]};
    }

    static void write(AtomicFile file, JSONObject object) throws Exception {
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(object.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial new file, so the previous contents stay readable; if
            // startWrite itself failed there is no stream to discard.
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    static JSONObject read(AtomicFile file, int limit) throws Exception {
        // AtomicFile can recover from the .bak copy, so the record counts as absent only when
        // neither file exists.
        if (!file.getBaseFile().exists()
                && !new File(file.getBaseFile() + ".bak").exists()) {
            return null;
        }
        byte[] bytes = file.readFully();
        if (bytes.length > limit) {
            throw new IOException("Private backup record is invalid");
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    JSONObject pending() throws Exception {
        // The 12 MiB read limit leaves room for base64url text: 8,388,608 ciphertext bytes encode
        // to about 11,184,811 characters, plus the other fields.
        JSONObject saved = read(pending, 12 * 1024 * 1024);
        if (saved == null) return null;
        RelayProtocol.decode(saved.getString("backupID"), 32);
        RelayProtocol.decode(saved.getString("secret"), 32);
        int bytes = saved.getInt("bytes");
        if (bytes <= 0 || bytes > LIMIT
                || !RelayBillCrypto.hash(RelayProtocol.decode(saved.getString("ciphertext"), bytes))
                .equals(saved.getString("digest"))) {
            throw new IOException("Pending backup is invalid");
        }
        return saved;
    }

    JSONObject prepare(JSONObject ledger, JSONObject vault, char[] password) throws Exception {
        // pending() throws on a damaged record as well, which also stops prepare.
        if (pending() != null) {
            throw new IOException("Retry or delete the waiting encrypted upload first");
        }
        byte[] ciphertext = PortableCrypto.backup(ledger, vault, password).toString()
                .getBytes(StandardCharsets.UTF_8);
        if (ciphertext.length > LIMIT) {
            throw new IOException(
                    "This backup exceeds the 8 MB cloud limit. Save an encrypted backup file instead. No photos were removed."
            );
        }
        JSONObject body = new JSONObject()
                .put("action", "create")
                .put("backupID", RelayProtocol.base64url(PortableCrypto.random(32)))
                .put("secret", RelayProtocol.base64url(PortableCrypto.random(32)))
                .put("digest", RelayBillCrypto.hash(ciphertext))
                .put("bytes", ciphertext.length)
                .put("ciphertext", RelayProtocol.base64url(ciphertext));
        // The request is saved before any network call, so a failed or interrupted upload can be
        // retried with the same ID, secret and ciphertext.
        write(pending, body);
        return body;
    }

    String upload(JSONObject body) throws Exception {
        JSONObject response = new RelayPairingClient(context).call("/v1/backups", body);
        if (!response.optBoolean("stored")) {
            throw new IOException("Upload could not be confirmed. Retry the waiting upload.");
        }
        JSONObject saved = read(codes, 256 * 1024);
        if (saved == null) saved = new JSONObject();
        // The secret is recorded before the pending file is deleted; if the process stops in
        // between, the pending record remains and the upload can be sent again.
        saved.put(body.getString("backupID"), body.getString("secret"));
        write(codes, saved);
        pending.delete();
        return code(body.getString("backupID"), body.getString("secret"));
    }

    String savedCode(String identifier) throws Exception {
        JSONObject saved = read(codes, 256 * 1024);
        if (saved == null || !saved.has(identifier)) {
            throw new IOException("Use the recovery code you saved outside this phone");
        }
        return code(identifier, saved.getString(identifier));
    }

    static byte[] download(String recovery) throws Exception {
        String[] parts = parse(recovery);
        JSONObject response = RelayPairingClient.recoverBackup(parts[0], parts[1], false);
        JSONObject metadata = response.getJSONObject("backup");
        int bytes = metadata.getInt("bytes");
        // The reply must describe the requested ID and a size within 1..LIMIT before the
        // ciphertext is decoded against that size.
        if (!metadata.getString("id").equals(parts[0]) || bytes <= 0 || bytes > LIMIT) {
            throw new IOException("Backup is invalid");
        }
        byte[] ciphertext = RelayProtocol.decode(response.getString("ciphertext"), bytes);
        if (!RelayBillCrypto.hash(ciphertext).equals(metadata.getString("digest"))) {
            throw new IOException("Backup file could not be verified");
        }
        return ciphertext;
    }

    void discard() throws Exception {
        JSONObject saved = pending();
        if (saved == null) return;
        // If this call throws, the pending record is kept and discard can be tried again.
        RelayPairingClient.recoverBackup(
                saved.getString("backupID"),
                saved.getString("secret"),
                true
        );
        pending.delete();
    }
}
