/*
 * Verifies the user with a strong biometric by signing a random challenge with a hardware-backed
 * EC key that only works after the prompt succeeds. `authenticate` either creates a fresh key
 * (enrolling) or reuses the stored one, then runs the prompt. On success it checks the signature
 * against the key's public certificate and only then runs the success callback; every failure
 * reports a message through `fail` instead. `clear` removes both the key and the "biometrics" flag
 * in the shared app-security preferences, so the two are always removed together.
 */
package com.dradezo.android;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Consumer;

final class AppBiometrics {
  /**
   * The keystore alias is derived from the package name, so each installed app package has its own
   * key entry.
   */
  static String alias(Activity a) {
    return a.getPackageName() + ".app.biometric";
  }

  /**
   * Removes the flag before touching the keystore, so the flag is gone even when keystore loading
   * or deletion throws and the exception is swallowed.
   */
  static void clear(Activity a) {
    AppSecurity.prefs(a).edit().remove("biometrics").commit();
    try {
      KeyStore k = KeyStore.getInstance("AndroidKeyStore");
      k.load(null);
      k.deleteEntry(alias(a));
    } catch (Exception ignored) {}
  }

  static void authenticate(
      Activity a, boolean enrolling, Runnable ok, Consumer<String> fail) {
    try {
      BiometricManager bm = a.getSystemService(BiometricManager.class);
      if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS)
        throw new Exception("Set up strong biometrics in phone Settings first. Your app PIN or password still works.");
      KeyStore k = KeyStore.getInstance("AndroidKeyStore");
      k.load(null);
      // Enrolling always starts by wiping any old key and flag. A timeout of 0 requires a fresh
      // biometric check for every signing use, and adding a new fingerprint invalidates the key. A
      // cancelled enrollment therefore leaves biometrics off until it is repeated.
      if (enrolling) {
        clear(a);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder(alias(a), KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            .setInvalidatedByBiometricEnrollment(true)
            .build());
        g.generateKeyPair();
      }
      Signature sign = Signature.getInstance("SHA256withECDSA");
      // Initialising the signature before the prompt means a missing or invalidated key throws
      // here and goes to the outer catch; the prompt never appears.
      sign.initSign((PrivateKey) k.getKey(alias(a), null));
      // Random challenge signed inside the prompt and checked against the stored public key
      byte[] challenge = PortableCrypto.random(32);
      PublicKey pub = k.getCertificate(alias(a)).getPublicKey();
      BiometricPrompt p = new BiometricPrompt.Builder(a)
          .setTitle(enrolling ? "Enable DradeZo biometric unlock" : "Unlock DradeZo")
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          .setNegativeButton("Use PIN / password", a.getMainExecutor(), (d, i) -> {})
          .build();
      p.authenticate(new BiometricPrompt.CryptoObject(sign), new CancellationSignal(),
          a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
              try {
                // The Signature returned by the prompt is the one the biometric check unlocked.
                // Signing succeeds only with that authorization, and the signature is verified
                // against the stored public key before success is reported.
                Signature s = r.getCryptoObject().getSignature();
                s.update(challenge);
                byte[] signature = s.sign();
                Signature v = Signature.getInstance("SHA256withECDSA");
                v.initVerify(pub); v.update(challenge);
                if (!v.verify(signature)) throw new GeneralSecurityException();
                // Skips the callback if the activity is closing, so a late result does not touch a
                // dead screen.
                if (!a.isFinishing() && !a.isDestroyed()) ok.run();
              } catch (Exception e) {
                fail.accept("Use your app PIN or password, then enable biometrics again.");
              }
            }
            @Override public void onAuthenticationError(int code, CharSequence s) {
              fail.accept("Biometrics not completed. Use your app PIN or password.");
            }
          });
    } catch (Exception e) {
      // Catches setup failures, such as missing strong biometrics or a key that can no longer be
      // used.
      fail.accept("Biometrics unavailable. Use your app PIN or password; enable biometrics again after changing enrolled fingerprints.");
    }
  }
}
