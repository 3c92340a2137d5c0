/*
 * Seals and opens bill messages exchanged between the two devices of a pair. header checks a
 * message's public fields and renders them as a fixed block of text. That block feeds the content
 * key, serves as associated data for the cipher, and is signed together with a hash of the
 * ciphertext, so changing any id or date makes opening fail. seal pads the JSON payload to a fixed
 * size, then encrypts and signs it. open checks addressing and dates first, then verifies the
 * signature, and only then decrypts and validates the payload.
 */
package com.dradezo.android;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class RelayBillCrypto {
    /**
     * Every plaintext is exactly this many bytes: a 4-byte big-endian length, then the UTF-8
     * payload, then random filler. As a result, the ciphertext length never depends on the bill.
     */
    static final int PLAIN_BYTES = 8 * 1024;
    /**
     * open accepts only ciphertexts of exactly this length.
     */
    static final int CIPHER_BYTES = PLAIN_BYTES + 28;

    static byte[] utf(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String hash(byte[] value) throws Exception {
        return RelayProtocol.base64url(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Throws unless all of these hold: version is 1; the four ids each decode to 32 bytes;
     * expiresAt is later than createdAt by no more than 604800; sender and recipient differ. The
     * returned lines are in a fixed order, and both devices must produce identical text, or the
     * key, the tag and the signature all fail.
     */
    static String header(JSONObject message) throws Exception {
        WireModel.require(WireModel.integer(message, "version") == 1, "Unsupported bill message");
        for (String key : List.of("id", "pairID", "senderID", "recipientID"))
            RelayProtocol.decode(message.getString(key), 32);
        long creation = WireModel.integer(message, "createdAt");
        long expiry = WireModel.integer(message, "expiresAt");
        WireModel.require(creation > 0 && expiry > creation
            && expiry - creation <= 604800L &&
            !message.getString("senderID").equals(message.getString("recipientID")),
            "Invalid message dates");
        return String.join("\n", "DradeZo encrypted bill message v1", message.getString("pairID"),
            message.getString("senderID"), message.getString("recipientID"), message.getString("id"),
            Long.toString(creation), Long.toString(expiry));
    }

    /**
     * First checks that private32 matches this side's published agreement key. It then derives the
     * key in two HMAC-SHA256 steps. The first step is keyed by the SHA-256 of the pair transcript
     * and run over the shared secret. The second is keyed by that output and run over the label,
     * the header and a trailing counter byte 1. Both sides reach the same key because each
     * combines its own private key with the other's public key.
     */
    static byte[] contentKey(RelayProtocol.Pair pair, String role, byte[] private32,
                             JSONObject message) throws Exception {
        String ownPublic = role.equals("inviter") ? pair.inviterAgreementKey : pair.recipientAgreementKey;
        String peerPublic = role.equals("inviter") ? pair.recipientAgreementKey : pair.inviterAgreementKey;
        WireModel.require(RelayProtocol.base64url(PortableCrypto.publicFromPrivate(private32))
            .equals(ownPublic), "Wrong device key");
        byte[] shared = PortableCrypto.shared(private32, RelayProtocol.decode(peerPublic, 32));
        byte[] prk = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(RelayProtocol.pairTranscript(pair)), "HmacSHA256"));
            prk = mac.doFinal(shared);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            return mac.doFinal(PortableCrypto.concat(utf("DradeZo bill content key v1\n" + header(message)),
                new byte[] {1}));
        } finally {
            Arrays.fill(shared, (byte) 0);
            if (prk != null) Arrays.fill(prk, (byte) 0);
        }
    }

    static JSONObject seal(RelayProtocol.Pair pair, String role, byte[] private32, byte[] signing32,
                           JSONObject payload, String id, long creation) throws Exception {
        String sender = role.equals("inviter") ? pair.inviterID : pair.recipientID;
        String recipient = role.equals("inviter") ? pair.recipientID : pair.inviterID;
        JSONObject message = WireModel.obj("version", 1, "id", id, "pairID", pair.pairID,
            "senderID", sender, "recipientID", recipient, "createdAt", creation,
            "expiresAt", creation + 604800L);
        RelayBills.validatePayload(payload, creation);
        byte[] encoded = payload.toString().getBytes(StandardCharsets.UTF_8);
        // 8188 is PLAIN_BYTES minus the 4-byte length prefix, which is the largest payload that
        // fits. An empty payload is rejected.
        WireModel.require(encoded.length > 0 && encoded.length <= 8188,
            "Bill message is too large");
        // The buffer is filled with random bytes first, so whatever follows the payload is random
        // padding. putInt writes the length big-endian.
        byte[] plain = PortableCrypto.random(PLAIN_BYTES);
        ByteBuffer.wrap(plain).putInt(encoded.length).put(encoded);
        byte[] key = contentKey(pair, role, private32, message);
        try {
            byte[] cipher = PortableCrypto.seal(plain, key, utf(header(message)));
            message.put("ciphertext", RelayProtocol.base64url(cipher));
            // The signature covers the header plus the hash of the finished ciphertext, so it can
            // only be computed after encryption.
            message.put("signature", RelayProtocol.sign(signing32, utf(
                "DradeZo bill message signature v1\n" + header(message) + "\n" + hash(cipher))));
        } finally {
            Arrays.fill(key, (byte) 0);
            Arrays.fill(plain, (byte) 0);
            Arrays.fill(encoded, (byte) 0);
        }
        return message;
    }

    static JSONObject open(RelayProtocol.Pair pair, String role, byte[] private32,
                           JSONObject message, long now) throws Exception {
        String ownID = role.equals("inviter") ? pair.inviterID : pair.recipientID;
        String peerID = role.equals("inviter") ? pair.recipientID : pair.inviterID;
        String peerSigning = role.equals("inviter") ? pair.recipientSigningKey : pair.inviterSigningKey;
        String headerValue = header(message);
        // createdAt may be up to 60 ahead of now. A message whose expiresAt equals now is already
        // refused.
        WireModel.require(message.getString("pairID").equals(pair.pairID) &&
            message.getString("recipientID").equals(ownID) &&
            message.getString("senderID").equals(peerID) &&
            message.getLong("createdAt") <= now + 60L &&
            message.getLong("expiresAt") > now, "Message is expired or for another connection");
        byte[] cipher = RelayProtocol.decode(message.getString("ciphertext"), CIPHER_BYTES);
        // The signature is checked against the peer's signing key before any decryption, so only
        // messages from the paired peer reach key derivation and the cipher. The fixed bytes are
        // prepended to the peer's raw 32-byte key to build the encoded key spec.
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
            new X509EncodedKeySpec(PortableCrypto.concat(PortableCrypto.fromHex(
                "302a300506032b6570032100"), RelayProtocol.decode(peerSigning, 32)))));
        verifier.update(utf("DradeZo bill message signature v1\n" + headerValue + "\n" + hash(cipher)));
        WireModel.require(verifier.verify(RelayProtocol.decode(message.getString("signature"), 64)),
            "Bill sender signature could not be verified");
        byte[] key = contentKey(pair, role, private32, message);
        byte[] plain = null;
        try {
            plain = PortableCrypto.open(cipher, key, utf(headerValue));
            WireModel.require(plain.length == PLAIN_BYTES, "Invalid bill package");
            // Reads the length from the first 4 bytes. The same 8188 bound used by seal keeps 4 +
            // length inside the 8192-byte block. Example: a length of 100 decodes bytes 4 to 103
            // and ignores the padding.
            int length = ByteBuffer.wrap(plain).getInt();
            WireModel.require(length > 0 && length <= 8188,
                "Invalid bill package");
            // REPORT makes invalid UTF-8 throw instead of being silently replaced.
            String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain, Integer.BYTES, length)).toString();
            JSONObject payload = new JSONObject(json);
            // The payload is validated against the signed createdAt, the same reference value seal
            // used.
            RelayBills.validatePayload(payload, message.getLong("createdAt"));
            return payload;
        } finally {
            Arrays.fill(key, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }
}
