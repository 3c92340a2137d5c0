/*
 * Builds, validates and checks signed photo-delivery messages. header validates the fields and
 * returns a fixed newline-joined string. wrap signs that string, verify checks the Ed25519
 * signature over it, and receipt hashes it, so all three cover exactly the same fields. wrap seals
 * a batch for the peer, verify checks routing, timing, digest and signature before returning the
 * ciphertext, and metadata strips the ciphertext for server-side actions.
 */
package com.dradezo.android;

import static com.dradezo.android.WireModel.integer;
import static com.dradezo.android.WireModel.require;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONObject;

final class RelayPhotos {
    /**
     * 8,388,608 bytes is 8 × 1024 × 1024; it caps the ciphertext both when wrapping and in header
     * validation.
     */
    static final int LIMIT = 8_388_608;

    static String header(JSONObject message) throws Exception {
        require(integer(message, "version") == 1, "Unsupported photo delivery");
        // Each id-like field must decode to exactly 32 bytes; the decoded values are discarded,
        // and only a thrown failure matters.
        for (String key : List.of("id", "pairID", "senderID", "recipientID", "digest")) RelayProtocol.decode(message.getString(key), 32);
        long created = integer(message, "createdAt"), expires = integer(message, "expiresAt"), bytes = integer(message, "bytes");
        // 604,800 seconds is seven days: createdAt 1,000 with expiresAt 605,800 passes, while
        // 605,801 fails. Sender and recipient must also differ.
        require(created > 0 && expires > created && expires - created <= 604_800 && bytes > 0 && bytes <= LIMIT
            && !message.getString("senderID").equals(message.getString("recipientID")), "Invalid photo delivery");
        // The ciphertext and signature are left out, so the same string can be computed before
        // signing, after stripping, and on receipt.
        return String.join("\n", "DradeZo encrypted photo delivery v1", message.getString("pairID"), message.getString("senderID"), message.getString("recipientID"),
            message.getString("id"), Long.toString(created), Long.toString(expires), Long.toString(bytes), message.getString("digest"));
    }

    static JSONObject wrap(RelayProtocol.Pair pair, String role, JSONObject batch, byte[] signingKey, String id, long now) throws Exception {
        // Sealed to the peer's agreement key: an inviter uses the recipient's key, and a recipient
        // uses the inviter's.
        byte[] ciphertext = PortableCrypto.packageSeal(batch, RelayProtocol.decode(role.equals("inviter") ? pair.recipientAgreementKey : pair.inviterAgreementKey, 32));
        require(ciphertext.length <= LIMIT, "Selected photos exceed the 8 MB sharing limit. Select fewer photos or use an encrypted file.");
        JSONObject message = WireModel.obj("version", 1, "id", id, "pairID", pair.pairID,
            "senderID", role.equals("inviter") ? pair.inviterID : pair.recipientID,
            "recipientID", role.equals("inviter") ? pair.recipientID : pair.inviterID,
            "createdAt", now, "expiresAt", now + 604_800, "bytes", ciphertext.length, "digest", RelayBillCrypto.hash(ciphertext));
        // The signature is added after the header is computed; header never reads the signature
        // field.
        message.put("signature", RelayProtocol.sign(signingKey, header(message).getBytes(StandardCharsets.UTF_8)));
        message.put("ciphertext", RelayProtocol.base64url(ciphertext));
        return message;
    }

    static JSONObject metadata(JSONObject message) throws Exception {
        // Copied so the caller's message keeps its ciphertext; the header call rejects invalid
        // metadata.
        JSONObject copy = WireModel.copy(message);
        copy.remove("ciphertext");
        header(copy);
        return copy;
    }

    static byte[] verify(RelayProtocol.Pair pair, String role, JSONObject message, long now) throws Exception {
        String header = header(message);
        String localID = role.equals("inviter") ? pair.inviterID : pair.recipientID;
        String remoteID = role.equals("inviter") ? pair.recipientID : pair.inviterID;
        String remoteSigningKey = role.equals("inviter") ? pair.recipientSigningKey : pair.inviterSigningKey;
        // createdAt may be at most 60 seconds ahead of local time.
        require(pair.pairID.equals(message.getString("pairID")) && localID.equals(message.getString("recipientID"))
            && remoteID.equals(message.getString("senderID")) && message.getLong("createdAt") <= now + 60
            && message.getLong("expiresAt") > now, "Photo delivery expired or belongs to another phone");
        // The decoded ciphertext must be exactly the declared byte count.
        byte[] ciphertext = RelayProtocol.decode(message.getString("ciphertext"), message.getInt("bytes"));
        require(RelayBillCrypto.hash(ciphertext).equals(message.getString("digest")), "Encrypted photo file changed");
        Signature verifier = Signature.getInstance("Ed25519");
        // X.509 prefix that turns a raw 32-byte Ed25519 key into an encoded public key.
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(PortableCrypto.concat(
            PortableCrypto.fromHex("302a300506032b6570032100"), RelayProtocol.decode(remoteSigningKey, 32)))));
        verifier.update(header.getBytes(StandardCharsets.UTF_8));
        require(verifier.verify(RelayProtocol.decode(message.getString("signature"), 64)), "Photo sender could not be verified");
        return ciphertext;
    }

    /**
     * SHA-256 over the header only, not the ciphertext; any change to a header field gives a
     * different receipt.
     */
    static String receipt(JSONObject message) throws Exception { return PortableCrypto.hex(MessageDigest.getInstance("SHA-256").digest(header(message).getBytes(StandardCharsets.UTF_8)), ""); }
}
