/*
 * Creates, stores and uses this phone's relay identity: a device ID, an Ed25519 signing key pair
 * and an agreement private key. loadOrCreate either decrypts the identity from a file wrapped with
 * an Android Keystore AES key, or generates and wraps a new one. The raw bytes are then split into
 * four fields. The identity signs invitations and key proofs, and derives per-pair confirmation
 * keys after checking that a pair names this device in the given role. It also verifies that both
 * phones proved and approved a pair, and sealing or opening bills and photos reruns that full
 * check at the current time before touching key material.
 */
package com.dradezo.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Relay device identity, stored wrapped with an Android Keystore key. */
public final class RelayDeviceIdentity {
    private static final String ALIAS = RelayTransport.localName("dradezo-private-relay-wrap-v1");
    /**
     * Each field holds a 32-byte slice copied out of the decrypted layout; seed is the Ed25519
     * private seed used by sign and by sealing.
     */
    private final byte[] id;
    private final byte[] seed;
    private final byte[] signingPublic;
    private final byte[] agreementPrivate;

    private RelayDeviceIdentity(byte[] raw) throws GeneralSecurityException {
        // Layout: version byte, device ID, signing seed, signing public key, agreement private key.
        if (raw.length != 129 || raw[0] != 1) throw new InvalidKeyException("Invalid relay identity");
        // Example: bytes 1..32 are the ID, 33..64 the seed, 65..96 the signing public key and
        // 97..128 the agreement private key, for 129 bytes in all.
        id = Arrays.copyOfRange(raw, 1, 33);
        seed = Arrays.copyOfRange(raw, 33, 65);
        signingPublic = Arrays.copyOfRange(raw, 65, 97);
        agreementPrivate = Arrays.copyOfRange(raw, 97, 129);
    }

    /**
     * The agreement public key is recomputed from the private key on each call rather than stored.
     */
    public JSONObject advertisement() throws Exception {
        return new JSONObject()
                .put("deviceID", RelayProtocol.base64url(id))
                .put("signingKey", RelayProtocol.base64url(signingPublic))
                .put("agreementKey", RelayProtocol.base64url(PortableCrypto.publicFromPrivate(agreementPrivate)));
    }

    public String sign(byte[] transcript) throws GeneralSecurityException {
        return RelayProtocol.sign(seed, transcript);
    }

    /**
     * Signs only a live invitation for this device: now must fall in [createdAt, expiresAt), and
     * the invitation must carry this device's ID, signing key and agreement key exactly as
     * advertised.
     */
    public String invitationCode(RelayProtocol.Invitation invitation, long nowSeconds) throws Exception {
        JSONObject own = advertisement();
        if (!invitation.audience.equals("dradezo-relay-production")
                || nowSeconds < invitation.createdAt || nowSeconds >= invitation.expiresAt
                || !invitation.inviterID.equals(own.getString("deviceID"))
                || !invitation.signingKey.equals(own.getString("signingKey"))
                || !invitation.agreementKey.equals(own.getString("agreementKey"))) {
            throw new InvalidKeyException("Invalid invitation");
        }
        return RelayProtocol.invitationCode(invitation, sign(RelayProtocol.invitationTranscript(invitation)));
    }

    private byte[] pairKey(RelayProtocol.Pair pair, String role, long nowSeconds) throws Exception {
        return pairKey(pair, role, nowSeconds, false);
    }

    /**
     * Checks that the pair targets this device in the given role before deriving its confirmation
     * key; the caller owns the returned key and zeroes it. With allowReconfirmation the confirmBy
     * deadline is skipped, so an established pair keeps working after confirmation closes, but a
     * now before createdAt still fails.
     */
    private byte[] pairKey(
            RelayProtocol.Pair pair, String role, long nowSeconds, boolean allowReconfirmation
    ) throws Exception {
        JSONObject own = advertisement();
        // role must be exactly inviter or recipient; any other string is rejected before it
        // selects which slot to compare.
        if (nowSeconds < pair.createdAt
                || (!allowReconfirmation && nowSeconds >= pair.confirmBy)
                || !pair.audience.equals("dradezo-relay-production")
                || !Set.of("inviter", "recipient").contains(role)
                || !own.getString("deviceID").equals(role.equals("inviter") ? pair.inviterID : pair.recipientID)
                || !own.getString("signingKey").equals(role.equals("inviter") ? pair.inviterSigningKey : pair.recipientSigningKey)
        ) throw new InvalidKeyException("Invalid pair");
        return RelayProtocol.confirmationKey(pair, role, agreementPrivate);
    }

    public RelayProtocol.KeyProof keyProof(RelayProtocol.Pair pair, String role, long nowSeconds) throws Exception {
        // The key lives only inside this method: the MAC is computed, the transcript over pair,
        // role and MAC is signed, and the finally block wipes the key.
        byte[] key = pairKey(pair, role, nowSeconds);
        try {
            String mac = RelayProtocol.confirmationMAC(pair, role, key);
            return new RelayProtocol.KeyProof(mac, sign(RelayProtocol.keyProofTranscript(pair, role, mac)));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    public boolean verifyPeerKeyProof(
            RelayProtocol.KeyProof proof, RelayProtocol.Pair pair, String ownRole, long nowSeconds
    ) throws Exception {
        byte[] key = pairKey(pair, ownRole, nowSeconds);
        try {
            // The key is derived for our own role, but the proof checked is the peer's, hence the
            // role swap.
            return RelayProtocol.verifyPeerKeyProof(
                    proof, pair, ownRole.equals("inviter") ? "recipient" : "inviter", key
            );
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    public String role(RelayProtocol.Pair pair) throws Exception {
        JSONObject own = advertisement();
        // Any device ID other than inviterID is treated as recipient, so the check below is what
        // rejects a device in neither slot; all three advertised values must match the chosen
        // slot.
        String value = own.getString("deviceID").equals(pair.inviterID)
                ? "inviter"
                : "recipient";
        if (!own.getString("deviceID").equals(value.equals("inviter") ? pair.inviterID : pair.recipientID)
                || !own.getString("signingKey")
                .equals(value.equals("inviter") ? pair.inviterSigningKey : pair.recipientSigningKey)
                || !own.getString("agreementKey")
                .equals(value.equals("inviter") ? pair.inviterAgreementKey : pair.recipientAgreementKey)
        ) throw new InvalidKeyException("Wrong device");
        return value;
    }

    public boolean verifyEstablished(
            RelayProtocol.Pair pair,
            Map<String, RelayProtocol.KeyProof> proofs,
            Map<String, String> approvals,
            long nowSeconds
    ) throws Exception {
        String role = role(pair);
        // Missing or extra proofs or approvals give false rather than an exception; role() above
        // still throws for a pair that is not ours.
        if (proofs.size() != 2 || approvals.size() != 2) return false;
        for (String item : Set.of("inviter", "recipient")) {
            // Both approvals are checked before any key is derived, so an unapproved pair costs no
            // key agreement.
            if (!RelayProtocol.verifyApproval(pair, item, approvals.get(item))) return false;
        }
        // Reconfirmation is allowed here because an approved pair must stay usable after its
        // confirmBy time.
        byte[] key = pairKey(pair, role, nowSeconds, true);
        try {
            for (String item : Set.of("inviter", "recipient")) {
                if (!RelayProtocol.verifyPeerKeyProof(proofs.get(item), pair, item, key)) return false;
            }
            return true;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    JSONObject sealBill(
            RelayPairingClient.Connection connection, JSONObject bill, String messageID
    ) throws Exception {
        // Each seal or open rechecks proofs and approvals at the current time, so a connection
        // that no longer verifies cannot use the keys.
        if (!verifyEstablished(
                connection.pair,
                connection.proofs,
                connection.approvals,
                RelayPairingClient.now()
        )) {
            throw new InvalidKeyException("Both phones must approve first");
        }
        // Bills are sealed with both the agreement private key and the signing seed.
        return RelayBillCrypto.seal(
                connection.pair,
                role(connection.pair),
                agreementPrivate,
                seed,
                bill,
                messageID,
                RelayPairingClient.now()
        );
    }

    JSONObject openBill(RelayPairingClient.Connection connection, JSONObject envelope)
            throws Exception {
        if (!verifyEstablished(
                connection.pair,
                connection.proofs,
                connection.approvals,
                RelayPairingClient.now()
        )) {
            throw new InvalidKeyException("Connection is no longer approved");
        }
        return RelayBillCrypto.open(
                connection.pair,
                role(connection.pair),
                agreementPrivate,
                envelope,
                RelayPairingClient.now()
        );
    }

    JSONObject sealPhotos(
            RelayPairingClient.Connection connection, JSONObject payload, String messageID
    ) throws Exception {
        if (!verifyEstablished(
                connection.pair,
                connection.proofs,
                connection.approvals,
                RelayPairingClient.now()
        )) {
            throw new InvalidKeyException("Both phones must approve first");
        }
        // Photo wrapping receives the signing seed but not the agreement private key.
        return RelayPhotos.wrap(
                connection.pair,
                role(connection.pair),
                payload,
                seed,
                messageID,
                RelayPairingClient.now()
        );
    }

    JSONObject openPhotos(RelayPairingClient.Connection connection, JSONObject envelope)
            throws Exception {
        if (!verifyEstablished(
                connection.pair,
                connection.proofs,
                connection.approvals,
                RelayPairingClient.now()
        )) {
            throw new InvalidKeyException("Connection is no longer approved");
        }
        // The envelope is checked for this pair and role first, and only the object this returns
        // is decrypted with the agreement private key.
        byte[] encrypted = RelayPhotos.verify(
                connection.pair,
                role(connection.pair),
                envelope,
                RelayPairingClient.now()
        );
        return PortableCrypto.packageOpen(encrypted, agreementPrivate);
    }

    /**
     * Synchronized so two callers cannot both generate and write a new identity. A stored file
     * without the Keystore key fails with a reset error instead of creating a replacement identity
     * over it.
     */
    public static synchronized RelayDeviceIdentity loadOrCreate(Context context) throws Exception {
        AtomicFile store = new AtomicFile(new File(context.getNoBackupFilesDir(), RelayTransport.localName("relay-device-v1.bin")));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        byte[] raw = null;
        keyStore.load(null);
        try {
            if (store.getBaseFile().exists() || new File(store.getBaseFile().getPath() + ".bak").exists()) {
                if (!keyStore.containsAlias(ALIAS)) throw new InvalidKeyException("Relay device reset required");
                byte[] wrapped = store.readFully();
                // Expected size is 158: one version byte, a 12-byte IV, the 129-byte identity and
                // a 16-byte tag from the 128-bit GCM tag length.
                if (wrapped.length != 158 || wrapped[0] != 1) throw new InvalidKeyException("Invalid relay identity");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(ALIAS, null),
                        new GCMParameterSpec(128, Arrays.copyOfRange(wrapped, 1, 13)));
                // The fixed associated data must match on encrypt and decrypt, so tag verification
                // in doFinal fails for data wrapped under any other label.
                cipher.updateAAD("DradeZo device identity v1".getBytes(StandardCharsets.UTF_8));
                raw = cipher.doFinal(wrapped, 13, wrapped.length - 13);
                return new RelayDeviceIdentity(raw);
            }
            // An existing Keystore key is reused when only the file is missing.
            if (!keyStore.containsAlias(ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
                );
                // The wrapping key is 256-bit AES-GCM and, through setUnlockedDeviceRequired,
                // usable only while the device is unlocked.
                generator.init(new KeyGenParameterSpec.Builder(
                        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUnlockedDeviceRequired(true)
                        .build());
                generator.generateKey();
            }
            KeyPair signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            byte[] privatePkcs8 = signing.getPrivate().getEncoded();
            byte[] publicX509 = signing.getPublic().getEncoded();
            try {
                // The raw Ed25519 seed and public key are the final 32 bytes of the standard
                // PKCS#8 and X.509 encodings; the device ID and agreement private key are fresh
                // random bytes.
                raw = PortableCrypto.concat(
                        new byte[]{1}, PortableCrypto.random(32),
                        Arrays.copyOfRange(privatePkcs8, privatePkcs8.length - 32, privatePkcs8.length),
                        Arrays.copyOfRange(publicX509, publicX509.length - 32, publicX509.length),
                        PortableCrypto.random(32)
                );
            } finally {
                Arrays.fill(privatePkcs8, (byte) 0);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore chooses one; getIV() reads it back so it can be
            // stored after the version byte.
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(ALIAS, null));
            cipher.updateAAD("DradeZo device identity v1".getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = PortableCrypto.concat(new byte[]{1}, cipher.getIV(), cipher.doFinal(raw));
            FileOutputStream output = null;
            try {
                output = store.startWrite();
                output.write(encrypted);
                store.finishWrite(output);
            } catch (Exception error) {
                if (output != null) store.failWrite(output);
                throw error;
            }
            // The constructor copies each slice, so the finally block can wipe raw without
            // touching the returned identity.
            return new RelayDeviceIdentity(raw);
        } finally {
            if (raw != null) Arrays.fill(raw, (byte) 0);
        }
    }
}
