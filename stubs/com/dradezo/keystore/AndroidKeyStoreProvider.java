/*
 * A stand-in for the device's Android Keystore ("AndroidKeyStore" JCA provider), keeping keys in
 * software in this process; installed only by Robolectric runs. It has only what the app calls:
 * KeyStore load/containsAlias/getKey/getCertificate/deleteEntry, an AES KeyGenerator and an EC
 * KeyPairGenerator taking a KeyGenParameterSpec. Keys are plain JDK keys, so the JDK's
 * "AES/GCM/NoPadding" and "SHA256withECDSA" use them; user-authentication settings are ignored.
 */
package com.dradezo.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  /** alias -> SecretKey (AES) or KeyPair (EC); static so the whole process sees the same keys. */
  static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
  }

  /** Adds the provider; one left by another Robolectric sandbox's class loader is replaced. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider) return;
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    return (KeyGenParameterSpec) params;
  }

  public static final class Store extends KeyStoreSpi {
    public Store() {}
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Key engineGetKey(String alias, char[] password) {
      Object k = KEYS.get(alias);
      return k instanceof KeyPair ? ((KeyPair) k).getPrivate() : (Key) k;
    }
    /** Not X.509: a minimal certificate that only hands back the EC public key. */
    @Override public Certificate engineGetCertificate(String alias) {
      Object k = KEYS.get(alias);
      if (!(k instanceof KeyPair)) return null;
      PublicKey pub = ((KeyPair) k).getPublic();
      return new Certificate("software") {
        @Override public PublicKey getPublicKey() { return pub; }
        @Override public byte[] getEncoded() { return pub.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "Software keystore certificate for " + alias; }
      };
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate c = engineGetCertificate(alias);
      return c == null ? null : new Certificate[]{c};
    }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
  }

  /** AES key of the spec's size (128 bits when unset, as on Android), stored under its alias. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    public AesGenerator() {}
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException { spec = spec(params); }
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator g = KeyGenerator.getInstance("AES");
        g.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
        SecretKey key = g.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  /** EC key pair on the spec's curve (P-256 when unset, as on Android), stored under its alias. */
  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    public EcGenerator() {}
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException { spec = spec(params); }
    @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        if (spec.getAlgorithmParameterSpec() != null) g.initialize(spec.getAlgorithmParameterSpec());
        else g.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        KeyPair pair = g.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }
}
