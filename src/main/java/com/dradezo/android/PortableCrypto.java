/*
 * Shared cryptographic helpers built only on the platform provider. seal and open use AES-256-GCM
 * with a random 12-byte nonce, laid out as nonce, ciphertext, then the 16-byte tag, so the output is
 * always 28 bytes longer than the input. key stretches a password with PBKDF2-HMAC-SHA256. The X25519
 * helpers work on raw 32-byte little-endian keys. A photo package is UTF-8 JSON holding an ephemeral
 * X25519 key and the batch sealed under a key derived from the shared secret in two HMAC-SHA256
 * steps. A backup is JSON holding a salt and the ledger and vault sealed under the password's key.
 * Every returned array is a new copy, derived keys and secrets are zeroed after use, and a caller's
 * password array is neither kept nor cleared.
 */
package com.dradezo.android;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortableCrypto {
    /** Associated data for the vault's sealed package private key. */
    static final byte[] CONTEXT = utf("DradeZo vault package private key v1");
    static final byte[] PACKAGE = utf("DradeZo vault photo package v1"), BACKUP = utf("DradeZo encrypted backup v1");
    /** FeatureScreens routes files containing "dradezo-vault" to the vault, so only packages carry it. */
    static final String PACKAGE_FORMAT = "dradezo-vault-package", BACKUP_FORMAT = "DradeZo encrypted backup";
    static final int ITERATIONS = 150_000;
    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] utf(String text) { return text.getBytes(StandardCharsets.UTF_8); }
    static String b64(byte[] value) { return Base64.getEncoder().encodeToString(value); }
    static byte[] bytes(JSONObject o, String field) throws JSONException { return Base64.getDecoder().decode(o.getString(field)); }
    static byte[] random(int length) { byte[] value = new byte[length]; RANDOM.nextBytes(value); return value; }

    static byte[] concat(byte[]... parts) {
        int length = 0, at = 0;
        for (byte[] part : parts) length += part.length;
        byte[] value = new byte[length];
        for (byte[] part : parts) { System.arraycopy(part, 0, value, at, part.length); at += part.length; }
        return value;
    }

    /** Lower-case hex with separator between bytes: hex({10, 255}, ":") is "0a:ff". */
    static String hex(byte[] value, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length; i++)
            text.append(i == 0 ? "" : separator).append(Character.forDigit((value[i] >> 4) & 15, 16)).append(Character.forDigit(value[i] & 15, 16));
        return text.toString();
    }

    static byte[] fromHex(String text) {
        WireModel.require(text.matches("([0-9a-fA-F]{2})*"), "Invalid hex");
        byte[] value = new byte[text.length() / 2];
        for (int i = 0; i < value.length; i++) value[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return value;
    }

    static byte[] seal(byte[] plain, byte[] key32, byte[] aad) throws GeneralSecurityException {
        byte[] nonce = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key32, "AES"), new GCMParameterSpec(128, nonce));
        if (aad != null) cipher.updateAAD(aad);
        return concat(nonce, cipher.doFinal(plain));
    }

    /** Throws on any change to the bytes, or a different key or associated data. */
    static byte[] open(byte[] sealed, byte[] key32, byte[] aad) throws GeneralSecurityException {
        if (sealed.length < 28) throw new AEADBadTagException("Encrypted data is incomplete");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key32, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        if (aad != null) cipher.updateAAD(aad);
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    /** Slow on purpose; the same password and salt always give the same 32 bytes. */
    static byte[] key(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    /** A 6–12 digit code, or 12–128 characters that are not all whitespace. */
    static boolean validVaultCredential(String value) {
        return value.matches("[0-9]{6,12}") || value.length() >= 12 && value.length() <= 128 && !value.isBlank();
    }

    /** X25519 of the private key and the base point 9, which is the public key. */
    static byte[] publicFromPrivate(byte[] private32) throws GeneralSecurityException {
        byte[] base = new byte[32]; base[0] = 9;
        return shared(private32, base);
    }

    static byte[] shared(byte[] private32, byte[] public32) throws GeneralSecurityException {
        if (private32.length != 32 || public32.length != 32) throw new InvalidKeyException("Invalid X25519 key");
        // The raw public key is a little-endian u-coordinate whose top bit is ignored.
        byte[] u = new byte[32];
        for (int i = 0; i < 32; i++) u[i] = public32[31 - i];
        u[0] &= 0x7f;
        KeyFactory factory = KeyFactory.getInstance("XDH");
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, private32)));
        agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, u))), true);
        return agreement.generateSecret();
    }

    static byte[] receivingKey(String code) {
        String value = code.trim();
        WireModel.require(value.matches("dradezo-vault-key:[A-Za-z0-9+/]{43}="), "Enter a valid vault receiving code");
        return Base64.getDecoder().decode(value.substring(18));
    }

    /** 20 upper-case hex digits in groups of four, such as "1A2B 3C4D 5E6F 7081 92A3". */
    static String fingerprint(byte[] public32) throws GeneralSecurityException {
        WireModel.require(public32.length == 32, "Enter a valid vault receiving code");
        String value = hex(Arrays.copyOf(MessageDigest.getInstance("SHA-256")
            .digest(concat(utf("DradeZo vault fingerprint v1"), public32)), 10), "").toUpperCase(Locale.ROOT);
        return String.join(" ", value.split("(?<=\\G.{4})"));
    }

    /** Returns a copy holding only caption, createdAt and data of one to six checked photos. */
    static JSONObject batch(JSONObject value) throws JSONException {
        JSONArray photos = value.getJSONArray("photos"), clean = new JSONArray();
        WireModel.require(photos.length() >= 1 && photos.length() <= 6, "Send one to six photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            WireModel.finite(photo, "createdAt");
            int size = bytes(photo, "data").length;
            WireModel.require(photo.getString("caption").length() <= 120 && size > 0 && size <= 2_000_000, "Invalid photo in package");
            clean.put(WireModel.obj("caption", photo.getString("caption"), "createdAt", photo.getDouble("createdAt"), "data", photo.getString("data")));
        }
        return WireModel.obj("photos", clean);
    }

    /**
     * Two HMAC-SHA256 steps as in RelayBillCrypto: keyed by the SHA-256 of both public keys over
     * the shared secret, then keyed by that output over the label and a counter byte 1. Zeroes the
     * shared secret.
     */
    static byte[] packageKey(byte[] shared, byte[] ephemeral32, byte[] recipient32) throws GeneralSecurityException {
        byte[] prk = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(concat(ephemeral32, recipient32)), "HmacSHA256"));
            prk = mac.doFinal(shared);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            return mac.doFinal(concat(PACKAGE, new byte[] {1}));
        } finally {
            Arrays.fill(shared, (byte) 0);
            if (prk != null) Arrays.fill(prk, (byte) 0);
        }
    }

    static byte[] packageSeal(JSONObject batch, byte[] recipient32) throws Exception {
        WireModel.require(recipient32.length == 32, "Enter a valid vault receiving code");
        byte[] ephemeral = random(32), plain = utf(batch(batch).toString()), key = null;
        try {
            byte[] ephemeralPublic = publicFromPrivate(ephemeral);
            key = packageKey(shared(ephemeral, recipient32), ephemeralPublic, recipient32);
            return utf(WireModel.obj("format", PACKAGE_FORMAT, "version", 1, "ephemeralKey", b64(ephemeralPublic),
                "ciphertext", b64(seal(plain, key, PACKAGE))).toString());
        } finally {
            Arrays.fill(ephemeral, (byte) 0); Arrays.fill(plain, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    static JSONObject packageEnvelope(byte[] pkg) {
        try {
            JSONObject o = new JSONObject(new String(pkg, StandardCharsets.UTF_8));
            if (PACKAGE_FORMAT.equals(o.optString("format")) && o.optInt("version") == 1) return o;
        } catch (JSONException ignored) { }
        throw new IllegalArgumentException("This is not a supported encrypted photo package");
    }

    /** Can be called any number of times on the same bytes; the private key is left untouched. */
    static JSONObject packageOpen(byte[] pkg, byte[] private32) throws Exception {
        JSONObject o = packageEnvelope(pkg);
        byte[] ephemeral = bytes(o, "ephemeralKey"), key = null, plain = null;
        try {
            try {
                key = packageKey(shared(private32, ephemeral), ephemeral, publicFromPrivate(private32));
                plain = open(bytes(o, "ciphertext"), key, PACKAGE);
            } catch (GeneralSecurityException error) {
                throw new GeneralSecurityException("This package is for another vault or was damaged", error);
            }
            return batch(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        } finally {
            if (key != null) Arrays.fill(key, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /** Hex SHA-256 of the ephemeral key and ciphertext, the same for every copy of one package. */
    static String packageID(byte[] pkg) throws Exception {
        JSONObject o = packageEnvelope(pkg);
        return hex(MessageDigest.getInstance("SHA-256").digest(concat(bytes(o, "ephemeralKey"), bytes(o, "ciphertext"))), "");
    }

    static JSONObject backup(JSONObject ledger, JSONObject vault, char[] password) throws Exception {
        byte[] salt = random(16), plain = utf(WireModel.obj("ledger", ledger, "vault", vault).toString()), key = key(password, salt);
        try {
            return WireModel.obj("format", BACKUP_FORMAT, "version", 1, "salt", b64(salt), "ciphertext", b64(seal(plain, key, BACKUP)));
        } finally { Arrays.fill(key, (byte) 0); Arrays.fill(plain, (byte) 0); }
    }

    /** Returns {"ledger": …, "vault": …}, without vault when the backup has none. */
    static JSONObject restore(byte[] file, char[] password) throws Exception {
        JSONObject o = new JSONObject(new String(file, StandardCharsets.UTF_8));
        WireModel.require(BACKUP_FORMAT.equals(o.optString("format")) && o.optInt("version") == 1, "Unsupported backup file");
        byte[] key = key(password, bytes(o, "salt")), plain = null;
        try {
            plain = open(bytes(o, "ciphertext"), key, BACKUP);
            JSONObject value = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            return WireModel.obj("ledger", value.getJSONObject("ledger"), "vault", value.optJSONObject("vault"));
        } finally {
            Arrays.fill(key, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }
}
