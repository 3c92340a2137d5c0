package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.view.Surface;
import java.nio.ByteBuffer;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The notes and photo vault: create, unlock, biometrics, photos, their detail page, lock and change. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /** Opens the vault from the owner's profile and creates it with a PIN; the gallery shows. */
    static AppDriver vault(AppDriver d, String pin) {
        d.press("My profile").press("Notes and photo vault");
        d.type("Password (12", pin).type("Confirm vault", pin).press("Create private vault");
        assertTrue(d.screen(), d.shows("Private notepad"));
        return d;
    }

    static AppDriver vault(String pin) { return vault(new AppDriver().start(), pin); }

    static void unlock(AppDriver d, String code) { d.type("Vault code", code).press("Unlock vault"); }

    /** A PIN vault is created; after a lock a wrong code is refused and the right one opens it, also after a restart. */
    @Test public void createAndUnlockWithPin() {
        AppDriver d = vault("123456");
        d.press("Lock vault");
        unlock(d, "654321");
        assertEquals("Could not complete\nCould not unlock the vault. Check its original code or password.\nOK", d.dialogMessage());
        d.answer(AlertDialog.BUTTON_POSITIVE);
        unlock(d, "123456");
        assertTrue(d.screen(), d.shows("0 private photos"));
        d.restart();
        d.press("My profile").press("Notes and photo vault");
        assertFalse(d.screen(), d.shows("Create private vault"));
        unlock(d, "123456");
        assertTrue(d.screen(), d.shows("0 private photos"));
    }

    /** The create form holds the chosen kind's rule and the confirmation; a password vault opens with it. */
    @Test public void createRulesAndPasswordVault() {
        AppDriver d = new AppDriver().start();
        d.press("My profile").press("Notes and photo vault");
        d.type("Password (12", "12345").type("Confirm vault", "12345").press("Create private vault");
        assertNotNull(d.field("Password (12").getError());
        d.type("Password (12", "123456").type("Confirm vault", "123457").press("Create private vault");
        assertNull("a mismatched confirmation makes no vault", d.a.vaultEnvelope);
        ((Spinner) d.find("PIN or extended password")).setSelection(1);
        d.type("Password (12", "123456").type("Confirm vault", "123456").press("Create private vault");
        assertNull("a PIN is no password", d.a.vaultEnvelope);
        d.type("Password (12", "long enough pw").type("Confirm vault", "long enough pw").press("Create private vault");
        d.press("Lock vault");
        unlock(d, "long enough pw");
        assertTrue(d.screen(), d.shows("0 private photos"));
    }

    /** Stands in for the device's biometric prompt: it hands back the CryptoObject the app passed, as Android does. */
    @Implements(BiometricPrompt.class)
    public static class Prompt extends ShadowBiometricPrompt {
        static BiometricPrompt.CryptoObject crypto; static Executor executor; static BiometricPrompt.AuthenticationCallback callback;
        @Implementation @Override protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e, BiometricPrompt.AuthenticationCallback cb) {
            crypto = c; executor = e; callback = cb; super.authenticate(c, s, e, cb);
        }
        static void succeed() {
            reset();
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            executor.execute(() -> callback.onAuthenticationSucceeded(result));
        }
    }

    static void biometrics(AppDriver d, boolean enrolled) {
        ShadowBiometricManager manager = Shadow.extract(d.a.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(enrolled); manager.setAuthenticatorType(enrolled ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
    }

    /** Biometrics: enabled after a successful prompt, it unlocks the vault after the next lock. */
    @Config(shadows = Prompt.class)
    @Test public void biometricEnableAndUnlock() {
        AppDriver d = vault("123456");
        biometrics(d, true);
        d.press("Enable biometric unlock");
        Prompt.succeed(); d.settle();
        assertEquals("Biometric unlock enabled", ShadowToast.getTextOfLatestToast());
        d.press("Lock vault").press("Unlock with biometrics");
        Prompt.succeed(); d.settle();
        assertTrue(d.screen(), d.shows("0 private photos"));
    }

    /** A lost keystore key (fingerprints changed) asks for the code; no strong biometrics refuses with its message. */
    @Config(shadows = Prompt.class)
    @Test public void biometricFallbacks() throws Exception {
        AppDriver d = vault("123456");
        biometrics(d, false);
        d.press("Enable biometric unlock");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Strong biometrics are unavailable. Use your separate vault credential."));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        biometrics(d, true);
        d.press("Enable biometric unlock");
        Prompt.succeed(); d.settle();
        d.press("Lock vault");
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore"); store.load(null); store.deleteEntry(d.a.getPackageName() + ".vault.biometric");
        d.press("Unlock with biometrics");
        assertTrue(d.screen(), d.shows("Fingerprint unlock needs setting up again"));
        assertFalse(d.screen(), d.shows("Unlock with biometrics"));
    }

    /**
     * Presses "Choose photos" and answers the system picker with these pictures, as Android does: the
     * picker covers the app (which locks the vault), the result arrives as the app comes back, and
     * the user unlocks with the PIN.
     */
    static void choose(AppDriver d, Uri... uris) {
        d.press("Choose photos");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, AppDriver.started(d.a).getAction());
        Intent result = new Intent(); result.setClipData(android.content.ClipData.newRawUri("", uris[0]));
        for (int i = 1; i < uris.length; i++) result.getClipData().addItem(new android.content.ClipData.Item(uris[i]));
        d.controller.pause().stop().restart();
        d.a.onActivityResult(FeatureScreens.PHOTOS, Activity.RESULT_OK, result);
        d.controller.resume(); d.settle();
        unlock(d, "123456");
    }

    /** Free run: adding photos, chosen or from the camera, shows the Pro gate and locks the vault. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void photosNeedPro() throws Exception {
        AppDriver d = vault("123456");
        choose(d, d.picture("a.png"));
        assertEquals("This action needs Pro. Your existing records and photos stay accessible.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("Free edition"));
        assertFalse(d.a.features.vault.unlocked());
        d.press("My profile").press("Notes and photo vault");
        unlock(d, "123456");
        d.press("Take photo");
        assertTrue(d.screen(), d.shows("Free edition"));
    }

    /** Chosen photos are cleaned, reviewed and saved with their caption; a long caption and over six photos are refused. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    @Test public void addChosenPhotosWithCaption() throws Exception {
        AppDriver d = vault("123456");
        Uri p = d.picture("a.png");
        choose(d, p, p, p, p, p, p, p);
        assertEquals("Choose one to six photos at a time", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("0 private photos"));
        choose(d, p, d.picture("b.png"));
        assertTrue(d.screen(), d.shows("Review photos to add"));
        d.type("Caption", "x".repeat(121)).press("Save photos to vault");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Caption must be 120 characters or fewer"));
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Caption", "Passport").press("Save photos to vault");
        assertTrue(d.screen(), d.shows("2 private photos"));
        d.press("Lock vault");
        unlock(d, "123456");
        assertEquals(2, d.a.features.vault.photos.length());
        assertEquals("Passport", d.a.features.vault.photos.getJSONObject(1).getString("caption"));
        byte[] jpeg = PortableCrypto.bytes(d.a.features.vault.photos.getJSONObject(0), "data");
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    /** A photo's copy is saved to Photos, shared through ShareProvider, and deleted. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    @Test public void photoDetailSaveShareDelete() throws Exception {
        AppDriver d = vault("123456");
        choose(d, d.picture("a.png"));
        d.type("Caption", "Receipt").press("Save photos to vault").press("Open photo");
        assertTrue(d.screen(), d.shows("Receipt"));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(d.a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved); // the first row inserted
        d.press("Save a copy to Photos").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Copy saved to Photos", ShadowToast.getTextOfLatestToast());
        assertEquals(64, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getWidth());
        assertEquals(0, (int) shadowOf(d.a.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        d.press("Share photo outside vault").answer(AlertDialog.BUTTON_POSITIVE);
        Intent share = AppDriver.started(d.a).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/jpeg", share.getType());
        try (InputStream in = d.a.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            assertEquals(48, BitmapFactory.decodeStream(in).getHeight());
        }
        d.press("Delete photo").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("0 private photos"));
    }

    /** A mismatched new credential keeps the dialog open; after the change the old PIN and biometric unlock are gone. */
    @Config(shadows = Prompt.class)
    @Test public void changeCredentialAndLock() {
        AppDriver d = vault("123456");
        d.press("Enable biometric unlock"); Prompt.succeed(); d.settle();
        d.press("Change vault code or password");
        ((Spinner) d.find("PIN or extended password")).setSelection(1);
        d.type("New separate", "new long password").type("Confirm new", "new long passwore").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a valid matching credential", d.field("New separate").getError().toString());
        d.type("Confirm new", "new long password").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Vault protection changed", ShadowToast.getTextOfLatestToast());
        d.press("Lock vault");
        assertFalse(d.screen(), d.shows("Unlock with biometrics"));
        unlock(d, "123456");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Could not unlock the vault"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        unlock(d, "new long password");
        assertTrue(d.screen(), d.shows("0 private photos"));
    }

    /** Leaving the app locks the vault and closes an open note; the vault page keeps screenshots out while open. */
    @Test public void leavingAppLocksVault() {
        AppDriver d = vault("123456");
        assertNotEquals(0, d.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        d.press("Private notepad").press("+ New note").type("Private note", "half written");
        d.controller.pause().stop();
        assertFalse(d.a.features.vault.unlocked());
        d.controller.restart().resume(); d.settle();
        assertFalse(d.screen(), d.shows("half written"));
        assertTrue(d.screen(), d.shows("Unlock vault"));
        unlock(d, "123456");
        d.press("People");
        assertFalse(d.a.features.vault.unlocked());
        assertEquals(0, d.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Stands in for the device camera's sensor: the still image it hands the reader holds the JPEG the test made. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Sensor extends ShadowImageReader.ShadowSurfaceImage {
        static byte[] jpeg;
        @Implementation protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    /** In-app camera: the permission is asked for, the back camera's preview starts, the shutter's JPEG is reviewed and saved in the vault with its caption; "Cancel camera" closes it. */
    @Config(shadows = {PaidStore.class, Sensor.class}, instrumentedPackages = PaidStore.STORE)
    @Test public void inAppCameraTakesPhoto() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics device = Shadow.extract(back);
        device.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        device.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfiguration[] sizes = {new StreamConfiguration(0x21, 640, 480, false), new StreamConfiguration(0x22, 640, 480, false)}; // BLOB (JPEG), preview
        StreamConfigurationDuration[] none = {};
        device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        System.setProperty("robolectric.createActivityContexts", "true"); // a device's activity has a display (the camera reads its rotation)
        AppDriver d;
        try { d = vault("123456"); } finally { System.clearProperty("robolectric.createActivityContexts"); }
        shadowOf(d.a.getSystemService(CameraManager.class)).addCamera("0", back);
        d.press("Take photo");
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(d.a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(d.a).grantPermissions(android.Manifest.permission.CAMERA);
        d.a.onRequestPermissionsResult(402, new String[]{android.Manifest.permission.CAMERA}, new int[]{0}); d.settle();
        VaultCamera camera = d.a.features.vault.camera;
        camera.preview.setSurfaceTexture(new SurfaceTexture(false)); // the device's display gives the preview its texture
        camera.preview.getSurfaceTextureListener().onSurfaceTextureAvailable(camera.preview.getSurfaceTexture(), 640, 480);
        d.waitFor("the shutter", camera.shutter::isEnabled);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Sensor.jpeg = jpeg.toByteArray();
        d.press("Take photo");
        Surface still = camera.reader.getSurface(); // the sensor exposes the still onto the reader, as the device does for the request
        still.unlockCanvasAndPost(still.lockCanvas(null));
        d.waitFor("the review", () -> d.shows("Review photos to add")); d.settle();
        assertNull(d.a.features.vault.camera);
        d.type("Caption", "Receipt").press("Save photos to vault");
        assertTrue(d.screen(), d.shows("1 private photos"));
        assertEquals("Receipt", d.a.features.vault.photos.getJSONObject(0).getString("caption"));
        byte[] saved = PortableCrypto.bytes(d.a.features.vault.photos.getJSONObject(0), "data");
        assertEquals(48, BitmapFactory.decodeByteArray(saved, 0, saved.length).getHeight());
        d.press("Take photo").press("Cancel camera");
        assertNull(d.a.features.vault.camera);
        assertFalse(d.screen(), d.shows("Take a private photo"));
    }
}
