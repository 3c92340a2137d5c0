/*
 * Builds and checks the newline-joined UTF-8 transcripts that relay requests, invitations,
 * pairings, approvals and key proofs are signed or MACed over, plus the base64url form used for
 * every ID, key and signature. Each transcript builder validates its inputs and throws
 * IllegalArgumentException before producing bytes, and the sign, MAC and verify helpers call those
 * builders, so they inherit the same checks. Pairing centres on pairTranscript: the approval,
 * key-proof, comparison-code and confirmation-key routines each wrap or hash its output. Ed25519
 * keys are rebuilt from raw 32-byte values by prepending fixed encoding prefixes.
 */
package com.dradezo.android;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RelayProtocol {
    /**
     * Body size cap for every endpoint except /v1/backups and /v1/photos, which transcript allows
     * up to 12582912 bytes (12 × 1024 × 1024).
     */
    public static final int MAXIMUM_CONTROL_BYTES = 64 * 1024;
    /**
     * Paths are matched exactly, so a query string or trailing slash makes transcript reject the
     * request.
     */
    private static final Set<String> ENDPOINTS = Set.of(
        "/v1/pro/activate", "/v1/invitations", "/v1/pairs", "/v1/parcels", "/v1/backups",
        "/v1/devices", "/v1/bills", "/v1/photos");

    private RelayProtocol() {}

    /**
     * Unpadded URL-safe alphabet; decode compares its input against this output, so the two must
     * stay in step.
     */
    public static String base64url(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Returns exactly length bytes or throws. The regex bars padding, whitespace and the empty
     * string, and the re-encode comparison rejects spellings with nonzero leftover bits, so each
     * byte array has one accepted string: 43 characters for 32 bytes, 86 for 64.
     */
    public static byte[] decode(String value, int length) {
        if (value == null || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid relay data");
        }
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        // Reject non-canonical encodings as well as wrong lengths.
        if (decoded.length != length || !base64url(decoded).equals(value)) {
            throw new IllegalArgumentException("Invalid relay data");
        }
        return decoded;
    }

    /**
     * The body is not embedded but replaced by its base64url SHA-256 digest, so the transcript
     * stays small even for large uploads. GET bodies must be empty, and the timestamp must lie in
     * 1 to 2^53 − 1.
     */
    public static byte[] transcript(
        String audience, String deviceID, String nonce, long timestamp, String method, String path, byte[] body
    ) throws GeneralSecurityException {
        if (audience == null || !audience.matches("[a-z0-9-]+") || timestamp <= 0 || timestamp > 9_007_199_254_740_991L
            || !Set.of("GET", "POST", "DELETE").contains(method) || !ENDPOINTS.contains(path) || body == null
            || body.length > (!path.equals("/v1/backups") && !path.equals("/v1/photos")
                ? MAXIMUM_CONTROL_BYTES : 12582912)
            || (method.equals("GET") && body.length != 0)) {
            throw new IllegalArgumentException("Invalid relay request");
        }
        // deviceID and nonce are only validated as 32-byte values here; the strings themselves,
        // not the decoded bytes, go into the transcript.
        decode(deviceID, 32);
        decode(nonce, 32);
        String bodyHash = base64url(MessageDigest.getInstance("SHA-256").digest(body));
        // The leading label and field order are part of the signed format; changing either changes
        // every signature input.
        return String.join("\n", "DradeZo relay request candidate v1", audience, deviceID, nonce,
            Long.toString(timestamp), method, path, bodyHash).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Wraps a raw 32-byte Ed25519 seed into a 48-byte PKCS#8 encoding for KeyFactory; any other
     * seed length throws InvalidKeyException.
     */
    static PrivateKey signingKey(byte[] seed) throws GeneralSecurityException {
        if (seed.length != 32) throw new InvalidKeyException();
        // 16-byte encoding header followed by the raw seed.
        byte[] prefix = {0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20};
        // copyOf extends the 16-byte prefix with zeros to 48 bytes, and the seed then fills bytes
        // 16 to 47.
        byte[] encoded = Arrays.copyOf(prefix, seed.length + 16);
        System.arraycopy(seed, 0, encoded, 16, seed.length);
        try {
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } finally {
            // Wipes the temporary encoding whether key generation succeeds or throws; the caller's
            // seed array is left untouched.
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * confirmBy must follow createdAt by 1 to 600 units, so createdAt 1000 with confirmBy 1600
     * passes but 1601 fails. All eight IDs and keys must decode to 32 bytes.
     */
    public static byte[] pairTranscript(Pair pair) {
        if (pair == null || pair.audience == null || !pair.audience.matches("[a-z0-9-]+")
            || pair.createdAt <= 0 || pair.createdAt > 9_007_199_254_740_991L
            || pair.confirmBy <= pair.createdAt || pair.confirmBy > 9_007_199_254_740_991L
            || pair.confirmBy - pair.createdAt > 600) {
            throw new IllegalArgumentException("Invalid pair");
        }
        String[] values = {
            pair.invitationID, pair.pairID, pair.inviterID, pair.inviterSigningKey, pair.inviterAgreementKey,
            pair.recipientID, pair.recipientSigningKey, pair.recipientAgreementKey
        };
        for (String value : values) decode(value, 32);
        // Compares encoded strings; because decode accepts only canonical spellings, equal bytes
        // always mean equal strings here.
        if (pair.inviterID.equals(pair.recipientID) || pair.inviterSigningKey.equals(pair.recipientSigningKey)
            || pair.inviterAgreementKey.equals(pair.recipientAgreementKey)) {
            throw new IllegalArgumentException("Invalid pair");
        }
        return String.join("\n", "DradeZo relay pair candidate v1", pair.audience, pair.invitationID, pair.pairID,
            Long.toString(pair.createdAt), Long.toString(pair.confirmBy),
            pair.inviterID, pair.inviterSigningKey, pair.inviterAgreementKey,
            pair.recipientID, pair.recipientSigningKey, pair.recipientAgreementKey).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Prefixing the role makes inviter and recipient approvals cover different bytes for the same
     * pair; pairTranscript still does all pair validation.
     */
    public static byte[] approvalTranscript(Pair pair, String role) {
        if (!"inviter".equals(role) && !"recipient".equals(role)) {
            throw new IllegalArgumentException("Invalid role");
        }
        return ("DradeZo relay pair approval candidate v1\n" + role + "\n"
            + new String(pairTranscript(pair), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hex-encodes the first 16 of the 32 digest bytes, adding a hyphen before every even index
     * after zero, giving 39 characters: eight groups of four hex digits. Both devices hash the
     * same pair transcript, so differing codes mean differing pair data.
     */
    public static String comparisonCode(Pair pair) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pairTranscript(pair));
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < 16; index++) {
            if (index > 0 && index % 2 == 0) value.append('-');
            // Masking with 0xff stops negative bytes formatting as sign-extended ints such as
            // ffffffff; Locale.ROOT keeps the digits ASCII.
            value.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
        }
        return value.toString();
    }

    /**
     * Applies the same 1-to-600 window as pairTranscript and requires five 32-byte fields. The
     * timestamps come last, at fields 7 and 8, where readInvitationCode reads them.
     */
    public static byte[] invitationTranscript(Invitation invitation) {
        if (invitation == null || invitation.audience == null || !invitation.audience.matches("[a-z0-9-]+")
            || invitation.createdAt <= 0 || invitation.createdAt > 9_007_199_254_740_991L
            || invitation.expiresAt <= invitation.createdAt || invitation.expiresAt > 9_007_199_254_740_991L
            || invitation.expiresAt - invitation.createdAt > 600) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        String[] values = {invitation.id, invitation.secret, invitation.inviterID, invitation.signingKey, invitation.agreementKey};
        for (String value : values) decode(value, 32);
        return String.join("\n", "DradeZo relay invitation candidate v1", invitation.audience, invitation.id,
                invitation.secret, invitation.inviterID, invitation.signingKey, invitation.agreementKey,
                Long.toString(invitation.createdAt), Long.toString(invitation.expiresAt))
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Appends a newline and the 86-character signature to the invitation transcript and
     * base64url-encodes the result, giving the ten newline-separated fields readInvitationCode
     * expects.
     */
    public static String invitationCode(Invitation invitation, String signature) {
        decode(signature, 64);
        byte[] value = PortableCrypto.concat(invitationTranscript(invitation), ("\n" + signature).getBytes(StandardCharsets.UTF_8));
        return "dradezo-connect:" + base64url(value);
    }

    /**
     * Reverses invitationCode: strips the prefix, decodes, splits, rebuilds an Invitation, checks
     * audience and the window createdAt <= now < expiresAt, then verifies field 9 with the
     * invitation's own signing key. Codes over 2048 characters are rejected before decoding.
     */
    public static Invitation readInvitationCode(String code, long now, String audience) throws GeneralSecurityException {
        if (code == null || code.length() > 2048 || !code.startsWith("dradezo-connect:")) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        String encoded = code.substring("dradezo-connect:".length());
        // Unpadded base64url packs n characters into floor(3n/4) bytes, e.g. 6 characters give 4;
        // split with -1 keeps trailing empty fields, so a trailing newline yields 11 fields and
        // fails.
        String[] fields = new String(
            decode(encoded, (encoded.length() * 3) / 4), StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length != 10 || !fields[0].equals("DradeZo relay invitation candidate v1")) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        // parseLong accepts spellings such as +5 or 007; the round-trip check below allows only
        // the plain decimal form invitationTranscript writes.
        long createdAt = Long.parseLong(fields[7]);
        long expiresAt = Long.parseLong(fields[8]);
        if (!Long.toString(createdAt).equals(fields[7]) || !Long.toString(expiresAt).equals(fields[8])) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        Invitation invitation = new Invitation(fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
            createdAt, expiresAt);
        // Runs all field validation, and the rebuilt bytes are exactly what the signature must
        // cover.
        byte[] transcript = invitationTranscript(invitation);
        if (!invitation.audience.equals(audience) || now < createdAt || now >= expiresAt) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        // A fixed 12-byte prefix before the raw 32-byte key forms the X.509 encoding KeyFactory
        // expects; verifyPeerKeyProof and verifyApproval build keys the same way.
        PublicKey signingKey = KeyFactory.getInstance("Ed25519").generatePublic(
            new X509EncodedKeySpec(PortableCrypto.concat(new byte[] {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00}, decode(invitation.signingKey, 32))));
        java.security.Signature verifier = java.security.Signature.getInstance("Ed25519");
        verifier.initVerify(signingKey);
        verifier.update(transcript);
        // A bad signature throws instead of returning, so any returned Invitation has passed
        // verification.
        if (!verifier.verify(decode(fields[9], 64))) throw new SignatureException("Invalid invitation");
        return invitation;
    }

    /**
     * Placing the MAC string in the signed label binds that exact MAC, the role and the whole pair
     * transcript under one signature.
     */
    public static byte[] keyProofTranscript(Pair pair, String role, String mac) {
        if (!"inviter".equals(role) && !"recipient".equals(role)) {
            throw new IllegalArgumentException("Invalid role");
        }
        decode(mac, 32);
        byte[] label = ("DradeZo relay pair key proof candidate v1\n" + role + "\n" + mac + "\n")
            .getBytes(StandardCharsets.UTF_8);
        return PortableCrypto.concat(label, pairTranscript(pair));
    }

    /**
     * approvalTranscript is called only to validate role and pair. The derivation follows the HKDF
     * steps for one 32-byte block: HMAC keyed with the pair transcript's SHA-256 extracts from the
     * shared secret, then HMAC over the label plus counter byte 1 expands.
     */
    static byte[] confirmationKey(Pair pair, String role, byte[] privateKey) throws GeneralSecurityException {
        approvalTranscript(pair, role);
        String ownKey = role.equals("inviter") ? pair.inviterAgreementKey : pair.recipientAgreementKey;
        String peerKey = role.equals("inviter") ? pair.recipientAgreementKey : pair.inviterAgreementKey;
        // Stops before any secret is computed if the private key does not belong to this role's
        // agreement key.
        if (!base64url(PortableCrypto.publicFromPrivate(privateKey)).equals(ownKey)) throw new InvalidKeyException("Wrong device");
        byte[] secret = PortableCrypto.shared(privateKey, decode(peerKey, 32));
        byte[] prk = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pairTranscript(pair)), "HmacSHA256"));
            prk = mac.doFinal(secret);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            byte[] label = "DradeZo relay pair confirmation candidate v1".getBytes(StandardCharsets.UTF_8);
            return mac.doFinal(PortableCrypto.concat(label, new byte[] {1}));
        } finally {
            Arrays.fill(secret, (byte) 0);
            if (prk != null) Arrays.fill(prk, (byte) 0);
        }
    }

    /**
     * MACs the role-specific approval transcript, so inviter and recipient MACs differ under the
     * same key.
     */
    static String confirmationMAC(Pair pair, String role, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return base64url(mac.doFinal(approvalTranscript(pair, role)));
    }

    /**
     * Returns false without checking the signature when the proof's MAC differs from the one
     * recomputed from confirmationKey; otherwise returns the Ed25519 check over keyProofTranscript
     * with the role's signing key. Malformed strings throw rather than return false.
     */
    static boolean verifyPeerKeyProof(
        KeyProof proof, Pair pair, String role, byte[] confirmationKey
    ) throws GeneralSecurityException {
        byte[] transcript = keyProofTranscript(pair, role, proof.mac);
        // MessageDigest.isEqual compares in time independent of where the bytes first differ.
        if (!MessageDigest.isEqual(decode(proof.mac, 32),
            decode(confirmationMAC(pair, role, confirmationKey), 32))) {
            return false;
        }
        String key = role.equals("inviter") ? pair.inviterSigningKey : pair.recipientSigningKey;
        PublicKey signingKey = KeyFactory.getInstance("Ed25519").generatePublic(
            new X509EncodedKeySpec(PortableCrypto.concat(new byte[] {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00}, decode(key, 32))));
        java.security.Signature verifier = java.security.Signature.getInstance("Ed25519");
        verifier.initVerify(signingKey);
        verifier.update(transcript);
        return verifier.verify(decode(proof.signature, 64));
    }

    /**
     * An unknown role picks the recipient key here but then makes approvalTranscript throw; a
     * malformed signature makes decode throw.
     */
    public static boolean verifyApproval(Pair pair, String role, String signature) throws GeneralSecurityException {
        String key = role.equals("inviter") ? pair.inviterSigningKey : pair.recipientSigningKey;
        PublicKey signingKey = KeyFactory.getInstance("Ed25519").generatePublic(
            new X509EncodedKeySpec(PortableCrypto.concat(new byte[] {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00}, decode(key, 32))));
        java.security.Signature verifier = java.security.Signature.getInstance("Ed25519");
        verifier.initVerify(signingKey);
        verifier.update(approvalTranscript(pair, role));
        return verifier.verify(decode(signature, 64));
    }

    /**
     * Returns the 64-byte signature as 86 base64url characters, the form decode(…, 64) accepts.
     */
    static String sign(byte[] seed, byte[] transcript) throws GeneralSecurityException {
        java.security.Signature signer = java.security.Signature.getInstance("Ed25519");
        signer.initSign(signingKey(seed));
        signer.update(transcript);
        return base64url(signer.sign());
    }

    /**
     * Immutable holder with no checks at construction; validation happens only when pairTranscript
     * reads it.
     */
    public static final class Pair {
        public final String audience, invitationID, pairID;
        public final long createdAt, confirmBy;
        public final String inviterID, inviterSigningKey, inviterAgreementKey;
        public final String recipientID, recipientSigningKey, recipientAgreementKey;
        public Pair(String audience, String invitationID, String pairID, long createdAt, long confirmBy,
            String inviterID, String inviterSigningKey, String inviterAgreementKey,
            String recipientID, String recipientSigningKey, String recipientAgreementKey) {
            this.audience = audience; this.invitationID = invitationID; this.pairID = pairID;
            this.createdAt = createdAt; this.confirmBy = confirmBy; this.inviterID = inviterID;
            this.inviterSigningKey = inviterSigningKey; this.inviterAgreementKey = inviterAgreementKey;
            this.recipientID = recipientID; this.recipientSigningKey = recipientSigningKey;
            this.recipientAgreementKey = recipientAgreementKey;
        }
    }

    /**
     * Immutable holder; readInvitationCode and invitationTranscript perform all validation.
     */
    public static final class Invitation {
        public final String audience, id, secret, inviterID, signingKey, agreementKey;
        public final long createdAt, expiresAt;
        public Invitation(String audience, String id, String secret, String inviterID,
            String signingKey, String agreementKey, long createdAt, long expiresAt) {
            this.audience = audience; this.id = id; this.secret = secret; this.inviterID = inviterID;
            this.signingKey = signingKey; this.agreementKey = agreementKey;
            this.createdAt = createdAt; this.expiresAt = expiresAt;
        }
    }

    /**
     * Holds a base64url 32-byte MAC and 64-byte Ed25519 signature, both checked by
     * verifyPeerKeyProof.
     */
    public static final class KeyProof {
        public final String mac, signature;
        public KeyProof(String mac, String signature) { this.mac = mac; this.signature = signature; }
    }
}
