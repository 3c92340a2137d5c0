/*
 * Manages a profile's Ed25519 identity key pair and signs or checks profile JSON with it. Keys are
 * stored in JSON as Base64 of their raw 32 bytes. privateKey and publicKey wrap them back into
 * PKCS#8 and X.509 encodings for the platform provider. ensure creates a pair when none exists,
 * and validateOwner proves the stored halves belong together. sign writes version 3, the public
 * key and a signature over the bytes built by message, and validate recomputes those bytes to
 * check it. Copies of private key bytes are zeroed after each use.
 */
package com.dradezo.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native Android identity and signed-profile operations using the platform Ed25519 provider. */
public final class ProfileIdentity {
    /**
     * Used both as the prefix of every signed profile message and as the fixed challenge in
     * validateOwner.
     */
    static final byte[] DOMAIN = "DradeZo profile identity v1".getBytes(StandardCharsets.UTF_8);

    static PrivateKey privateKey(byte[] raw) throws Exception {
        WireModel.require(raw.length == 32, "Invalid identity key");
        // A fixed DER header is prepended to the 32 raw bytes so the result parses as a PKCS#8 key
        // spec.
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                PortableCrypto.concat(PortableCrypto.fromHex("302e020100300506032b657004220420"), raw)));
    }

    static PublicKey publicKey(byte[] raw) throws Exception {
        WireModel.require(raw.length == 32, "Invalid public identity");
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(
                PortableCrypto.concat(PortableCrypto.fromHex("302a300506032b6570032100"), raw)));
    }

    static byte[] signBytes(byte[] message, byte[] raw) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey(raw)); signer.update(message); return signer.sign();
    }

    static boolean verifyBytes(byte[] message, byte[] signature, byte[] raw) throws Exception {
        // A signature of the wrong length returns false instead of being passed to the provider.
        if (signature.length != 64) return false;
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey(raw)); verifier.update(message); return verifier.verify(signature);
    }

    /**
     * A missing private key with a present public key is an incomplete backup and throws. A
     * missing private key with no public key generates a new pair. Either way the pair is then
     * checked by validateOwner.
     */
    public static void ensure(JSONObject o) throws Exception {
        if (!WireModel.has(o, "identityPrivateKey")) {
            WireModel.require(!WireModel.has(o, "identityPublicKey"), "Identity backup is incomplete");
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            byte[] priv = pair.getPrivate().getEncoded(), pub = pair.getPublic().getEncoded();
            // The last 32 bytes of each encoded key are its raw form, which privateKey and
            // publicKey wrap back into encodings.
            o.put("identityPrivateKey", PortableCrypto.b64(Arrays.copyOfRange(priv, priv.length - 32, priv.length)))
                    .put("identityPublicKey", PortableCrypto.b64(Arrays.copyOfRange(pub, pub.length - 32, pub.length)));
            Arrays.fill(priv, (byte) 0);
        }
        validateOwner(o);
    }

    public static void validateOwner(JSONObject o) throws Exception {
        // Having no identity at all is accepted, while a public key with no private key throws.
        if (!WireModel.has(o, "identityPrivateKey")) { WireModel.require(!WireModel.has(o, "identityPublicKey"), "Identity backup is incomplete"); return; }
        byte[] priv = PortableCrypto.bytes(o, "identityPrivateKey");
        try {
            // Signs the fixed challenge and verifies it with the stored public key, so mismatched
            // halves fail with "Identity keys do not match".
            byte[] challenge = DOMAIN; WireModel.require(verifyBytes(challenge, signBytes(challenge, priv), PortableCrypto.bytes(o, "identityPublicKey")), "Identity keys do not match");
        } finally { Arrays.fill(priv, (byte) 0); }
    }

    /**
     * A null value is written as length -1 and an empty one as 0, so an absent field and an empty
     * field sign differently.
     */
    static void field(DataOutputStream out, byte[] value) throws IOException {
        if (value == null) { out.writeInt(-1); return; }
        out.writeInt(value.length); out.write(value);
    }
    static byte[] optionalText(JSONObject o, String key) throws Exception { return WireModel.has(o, key) ? o.getString(key).getBytes(StandardCharsets.UTF_8) : null; }
    static byte[] optionalData(JSONObject o, String key) throws Exception { return WireModel.has(o, key) ? PortableCrypto.bytes(o, key) : null; }

    /**
     * The layout is DOMAIN, the integer 3, then length-prefixed id, name, phone, photoID,
     * thumbnail, portrait and identityKey, then the username count and each row's id, service and
     * username. Reordering fields changes every signature. The identitySignature field is never
     * included, so adding it does not alter the signed bytes.
     */
    public static byte[] message(JSONObject p) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(buffer); out.write(DOMAIN); out.writeInt(3);
        field(out, WireModel.uuid(p, "id").getBytes(StandardCharsets.UTF_8)); field(out, p.getString("name").getBytes(StandardCharsets.UTF_8)); field(out, optionalText(p, "phone")); field(out, optionalText(p, "photoID"));
        field(out, optionalData(p, "thumbnail")); field(out, optionalData(p, "portrait")); field(out, optionalData(p, "identityKey"));
        if (!WireModel.has(p, "usernames")) out.writeInt(-1); else {
            JSONArray rows = p.getJSONArray("usernames"); out.writeInt(rows.length());
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i); field(out, WireModel.uuid(row, "id").getBytes(StandardCharsets.UTF_8)); field(out, row.getString("service").getBytes(StandardCharsets.UTF_8)); field(out, row.getString("username").getBytes(StandardCharsets.UTF_8));
            }
        }
        return buffer.toByteArray();
    }

    public static void sign(JSONObject profile, JSONObject identity) throws Exception {
        if (!WireModel.has(identity, "identityPrivateKey")) return;
        // identityKey is set before message is built, so the public key is covered by the
        // signature.
        profile.put("version", 3).put("identityKey", identity.getString("identityPublicKey"));
        byte[] priv = PortableCrypto.bytes(identity, "identityPrivateKey");
        try { profile.put("identitySignature", PortableCrypto.b64(signBytes(message(profile), priv))); } finally { Arrays.fill(priv, (byte) 0); }
    }

    public static void validate(JSONObject profile) throws Exception {
        // Version 3 profiles must carry a valid signature. Any other version must carry neither
        // identityKey nor identitySignature.
        if (profile.getInt("version") == 3) {
            WireModel.require(verifyBytes(message(profile), PortableCrypto.bytes(profile, "identitySignature"), PortableCrypto.bytes(profile, "identityKey")),
                    "Profile signature could not be verified. Nothing was changed.");
        } else WireModel.require(!WireModel.has(profile, "identityKey") && !WireModel.has(profile, "identitySignature"), "Unsupported identity format");
    }

    /**
     * The first 10 digest bytes give 20 uppercase hex characters, split into five groups of four,
     * such as "1A2B 3C4D 5E6F 7081 92A3".
     */
    public static String safety(byte[] public32) throws Exception {
        WireModel.require(public32.length == 32, "Invalid identity key");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(PortableCrypto.concat("DradeZo safety code v1".getBytes(StandardCharsets.UTF_8), public32));
        String value = PortableCrypto.hex(Arrays.copyOf(digest, 10), "").toUpperCase(Locale.ROOT);
        return String.join(" ", value.substring(0, 4), value.substring(4, 8), value.substring(8, 12), value.substring(12, 16), value.substring(16, 20));
    }

    /**
     * optString yields an empty string when the key is absent, so an import with no identityKey
     * counts as changed when the stored profile has one.
     */
    public static boolean changed(JSONObject stored, JSONObject imported) { return stored != null && WireModel.has(stored, "identityKey") && !stored.optString("identityKey").equals(imported.optString("identityKey")); }
    /**
     * A profile counts as verified only when its current identityKey equals the key saved in
     * verifiedIdentityKey.
     */
    public static boolean verified(JSONObject o) { return WireModel.has(o, "identityKey") && o.optString("identityKey").equals(o.optString("verifiedIdentityKey")); }
}
