/*
 * The vault's private notes: a JSON array of {id, text, updatedAt} sealed under the vault key in
 * the envelope's notesCiphertext field, the same way the photos are sealed in ciphertext.
 */
package com.dradezo.android;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateNotes {
    static JSONArray read(JSONObject envelope, byte[] key) throws Exception {
        if (!WireModel.has(envelope, "notesCiphertext")) return new JSONArray();
        return new JSONArray(new String(PortableCrypto.open(PortableCrypto.bytes(envelope, "notesCiphertext"), key, null), StandardCharsets.UTF_8));
    }

    /** Returns a copy, so the caller's envelope stays as it is until the copy is persisted. */
    static JSONObject write(JSONObject envelope, JSONArray notes, byte[] key) throws Exception {
        JSONObject copy = WireModel.copy(envelope);
        copy.put("notesCiphertext", PortableCrypto.b64(PortableCrypto.seal(notes.toString().getBytes(StandardCharsets.UTF_8), key, null)));
        return copy;
    }
}
