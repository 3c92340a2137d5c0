/*
 * Runs an encrypted photo vault inside the activity. It creates or unlocks the vault from a
 * separate credential, keeps the decrypted photo list in memory, draws the gallery, photo and
 * review screens, exports copies, exchanges encrypted photo packages by file or over the nearby
 * network, and wraps the vault key for biometric unlock. The non-null key is the unlock state.
 * lock() zeroes it and bumps generation, and every deferred callback compares a captured
 * generation so late results are dropped. Requests arriving while locked are parked in pending
 * fields and replayed by afterUnlock. Changes re-seal into a copied envelope that replaces
 * activity.vaultEnvelope only after persist succeeds.
 */
package com.dradezo.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all vault session state for one activity: the derived key, the decrypted photos, the send
 * selection and the parked requests that wait for an unlock.
 */
final class VaultScreens {
    final FeatureScreens features;
    final MainActivity activity;
    /**
     * Derived vault key; non-null exactly while unlocked. lock zeroes it in place before dropping
     * it, and changeCredential zeroes the old array when swapping in the replacement.
     */
    byte[] key;
    /**
     * Decrypted photo objects, each with id, caption, createdAt and base64 data. Reset to an empty
     * array on lock, and reassigned only after the re-sealed envelope has been persisted.
     */
    JSONArray photos = new JSONArray();
    /**
     * Ids of photos chosen for sending; the gallery checkboxes cap it at six, and lock clears it.
     */
    final Set<String> selected = new HashSet<>();
    /**
     * Session counter that lock increments. Callbacks capture it when work starts and discard
     * their result if it changed, so work finishing after a lock never repopulates the key or
     * photos.
     */
    int generation = 0;
    /**
     * True while the vault page is the current screen; background() only locks when this is set,
     * and "Back to profile" clears it.
     */
    boolean active = false;
    /**
     * Set by lock when the vault page is showing and cleared again by open.
     */
    boolean refresh = false;
    /**
     * Set when the keystore key for biometric unlock is missing or invalidated. It hides the
     * biometric button, shows the re-setup notice, and is cleared once biometrics are enabled
     * again.
     */
    boolean biometricUnavailable;
    /**
     * Parked request from openRelayPhotos, replayed by afterUnlock once the vault opens.
     */
    boolean relayRequested = false;
    /**
     * Recipient code and photo selection parked by a QR scan; afterUnlock needs both to be set
     * before it resumes sendSelected.
     */
    String pendingRecipient;
    Set<String> pendingSelection;
    /**
     * Shared note text waiting for an unlock before the private notes editor opens.
     */
    String pendingNoteText;
    List<Uri> pendingPhotos;
    /**
     * Encrypted package bytes waiting for an unlock before they are previewed.
     */
    byte[] pendingPackage;
    VaultCamera camera;
    /**
     * Open private-note dialog, dismissed and dropped by lock.
     */
    android.app.AlertDialog privateNoteDialog;
    /**
     * In-flight nearby sender; lock closes it, and the send callback clears it only if it still
     * refers to the same sender.
     */
    NearbyTransfer.Sender nearbySender;
    NearbyTransfer.Server nearbyServer;
    /**
     * Receiving private key held while nearbyServer runs; stopNearby zeroes it.
     */
    byte[] nearbyPrivate;
    /**
     * Send button of the current gallery, kept so checkbox listeners can relabel and show or hide
     * it.
     */
    android.widget.Button selectedPhotoSend;
    /**
     * Retry actions stored before the camera and local network permission requests.
     */
    Runnable cameraPermission;
    Runnable networkPermission;

    /**
     * Borrows the activity from FeatureScreens so both hold the same MainActivity.
     */
    VaultScreens(FeatureScreens features) {
        this.features = features;
        this.activity = features.activity;
    }

    boolean unlocked() {
        return key != null;
    }

    /**
     * Ends the session. Private navigation entries, the camera, note dialog and nearby transfers
     * are closed first, then the key is zeroed and photos and selection are reset. The generation
     * bump invalidates every callback still in flight.
     */
    void lock() {
        activity.navigation.clearPrivate();
        if (camera != null) camera.close();
        pendingNoteText = null;
        if (privateNoteDialog != null) { privateNoteDialog.dismiss(); privateNoteDialog = null; }
        if (nearbySender != null) { nearbySender.close(); nearbySender = null; }
        stopNearby();
        // Zeroing the array wipes the bytes for any reference still holding it, which dropping the
        // field alone would not.
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null;
        photos = new JSONArray();
        selected.clear();
        generation++;
        if (active) refresh = true;
    }

    /**
     * Called when the app leaves the foreground. It only locks if the vault page is showing, and
     * keeps FLAG_SECURE so the window contents stay out of screenshots and the recents view.
     */
    void background() {
        if (active) {
            lock();
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Entry point for the vault page. It registers itself with navigation as the way back, marks
     * the page active, sets FLAG_SECURE, and then shows either the unlock form or the gallery.
     */
    void open() {
        activity.navigation.show("vault", this::open, true);
        active = true; refresh = false; activity.page = "vault"; activity.current = null;
        activity.screen("Notes and photo vault");
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (!unlocked()) locked(); else gallery();
    }


    /**
     * Builds the unlock form. With no stored envelope it is a create form with a credential-type
     * spinner and a confirm field; otherwise it takes a single credential and offers biometrics
     * when they are enrolled.
     */
    void locked() {
        features.info(activity.body, activity.vaultEnvelope == null
                ? "Choose a separate vault PIN or extended password. You can enable biometric unlock in Vault security after creating it. Keep your credential for recovery on another phone." : "Unlock with your separate vault code or password.");
        Spinner choice = activity.vaultEnvelope == null ? CredentialChoice.add(activity, activity.body) : null;
        EditText passwordField = features.settings.password(activity.body,
                activity.vaultEnvelope == null
                        ? "Password (12–128 characters) or separate 6–12 digit code"
                        : "Vault code or password");
        EditText confirmField = activity.vaultEnvelope == null
                ? features.settings.password(activity.body, "Confirm vault password or code")
                : null;
        // Captured once so the button keeps the mode the form was built in, even if vaultEnvelope
        // changes before the tap.
        boolean creating = activity.vaultEnvelope == null;
        activity.button(activity.body, creating ? "Create private vault" : "Unlock vault", () -> {
            String credential = passwordField.getText().toString();
            // Create mode requires a credential valid for the chosen spinner type that equals the
            // confirmation. Unlock mode only checks the general credential format, so a wrong
            // credential is caught when decryption fails.
            if (!(creating ? CredentialChoice.valid(choice, credential)
                    && credential.equals(confirmField.getText().toString())
                    : PortableCrypto.validVaultCredential(credential))) {
                passwordField.setError("Use matching 12–128 character passwords or a separate 6–12 digit code"); return;
            }
            // The credential moves into a char array that the finally block zeroes, and both text
            // fields are blanked straight away.
            char[] chars = credential.toCharArray(); passwordField.setText(""); if (confirmField != null) confirmField.setText("");
            // A copy of the field, compared with the field in the callback to detect a lock that
            // happened meanwhile.
            final int expectedGeneration = generation;
            features.work(creating ? "Creating vault…" : "Unlocking vault…", () -> {
                try {
                    // A new vault gets a fresh 16-byte random salt and version 1 with biometrics
                    // off; an existing one is copied so the stored envelope is never mutated here.
                    JSONObject envelope = creating ? WireModel.obj("version", 1,
                            "salt", PortableCrypto.b64(PortableCrypto.random(16)), "biometricEnabled", false)
                            : WireModel.copy(activity.vaultEnvelope);
                    // Derives the vault key from the credential and the envelope's salt; the same
                    // inputs always give the same key, and a new salt gives a different one.
                    byte[] keyBytes = PortableCrypto.key(chars, PortableCrypto.bytes(envelope, "salt"));
                    try {
                        // Any failure from here on, whether decryption, bad JSON or photo
                        // validation, zeroes the derived key and is reported as a single unlock
                        // error, without revealing which step failed.
                        JSONArray loadedPhotos = creating ? new JSONArray() : new JSONArray(new String(
                                PortableCrypto.open(PortableCrypto.bytes(envelope, "ciphertext"), keyBytes, null), StandardCharsets.UTF_8));
                        validatePhotos(loadedPhotos);
                        // A new vault seals its empty photo list right away, so the persisted
                        // envelope always carries a ciphertext that a later unlock can open.
                        if (creating) envelope.put("ciphertext", PortableCrypto.b64(PortableCrypto.seal(loadedPhotos.toString().getBytes(StandardCharsets.UTF_8), keyBytes, null)));
                        return new Unlock(envelope, keyBytes, loadedPhotos);
                    } catch (Exception e) {
                        Arrays.fill(keyBytes, (byte) 0);
                        throw new java.security.GeneralSecurityException("Could not unlock the vault. Check its original code or password.", e);
                    }
                } finally { Arrays.fill(chars, '\0'); }
            }, unlocked -> {
                // The vault was locked while deriving, so the new key is wiped rather than
                // installed.
                if (expectedGeneration != generation) { Arrays.fill(unlocked.key, (byte) 0); return; }
                // Only a newly created envelope is written; unlocking leaves the stored envelope
                // untouched. If the save fails the key is wiped and the vault stays locked.
                if (creating && !persist(unlocked.envelope)) { Arrays.fill(unlocked.key, (byte) 0); return; }
                key = unlocked.key; photos = unlocked.photos; afterUnlock();
            });
        });
        if (biometricUnavailable)
            features.info(activity.body, "Fingerprint unlock needs setting up again after a fingerprint or phone-security change. Unlock with your original vault code or password, then enable biometrics again in Vault security. Your saved notes and photos have not been changed.");
        // The biometric button only appears when the envelope holds a wrapped key and the keystore
        // key has not been reported invalid.
        if (!biometricUnavailable && activity.vaultEnvelope != null && activity.vaultEnvelope.has("androidBiometric"))
            activity.button(activity.body, "Unlock with biometrics", () -> biometrics(false));
        // Clears active before lock so lock does not set refresh, then restores the normal
        // secure-flag state for the profile page.
        activity.button(activity.body, "Back to profile", () -> { active = false; lock(); activity.updateSecureFlag(); activity.profile(); });
    }

    /**
     * Result carried from background work to its callback: the envelope to keep, its key, and the
     * decrypted photos.
     */
    record Unlock(JSONObject envelope, byte[] key, JSONArray photos) {
    }

    /**
     * Rejects the whole list if any entry is malformed. Each id must be a UUID not seen earlier in
     * the list, since Set.add returns false for a repeat. Captions must be at most 120 characters,
     * createdAt must be finite, and decoded data must be at most 2,000,000 bytes; two entries
     * sharing an id fail on the second.
     */
    void validatePhotos(JSONArray value) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < value.length(); i++) {
            JSONObject photo = value.getJSONObject(i);
            WireModel.require(ids.add(WireModel.uuid(photo, "id")) && photo.getString("caption").length() <= 120 &&
                    Double.isFinite(photo.getDouble("createdAt")) && PortableCrypto.bytes(photo, "data").length <= 2_000_000, "Invalid vault photo");
        }
    }

    /**
     * Writes the ledger and envelope together and adopts the envelope in memory only after the
     * write reports success, so memory never runs ahead of storage.
     */
    boolean persist(JSONObject envelope) {
        try {
            if (!activity.writeState(activity.ledger(), envelope)) return false;
            activity.vaultEnvelope = envelope;
            return true;
        } catch (Exception error) { activity.error("Vault not saved", error); return false; }
    }

    /**
     * Re-seals the given list under the current key into a copy of the envelope. The photos field
     * is replaced only after the save succeeds; on any failure it returns false and keeps the old
     * list.
     */
    boolean savePhotos(JSONArray value) {
        try {
            WireModel.require(unlocked(), "Unlock the vault first"); validatePhotos(value);
            JSONObject envelope = WireModel.copy(activity.vaultEnvelope);
            envelope.put("ciphertext", PortableCrypto.b64(PortableCrypto.seal(value.toString().getBytes(StandardCharsets.UTF_8), key, null)));
            if (!persist(envelope)) return false;
            photos = value;
            return true;
        } catch (Exception error) { activity.error("Vault not saved", error); return false; }
    }

    /**
     * Opens the relay photo screen now, or flags it for afterUnlock and shows the unlock form.
     */
    void openRelayPhotos() {
        if (unlocked()) new RelayPhotoScreen(this).open();
        else { relayRequested = true; open(); }
    }

    void receiveNote(String body) {
        // Rejects null, blank, and anything longer than 20,000 characters before anything is
        // parked or opened.
        if (body == null || body.isBlank() || body.length() > 20000) { activity.toast("Share a note with up to 20,000 characters"); return; }
        if (unlocked()) new PrivateNotesScreen(this).edit(null, body);
        else { pendingNoteText = body; open(); }
    }

    /**
     * Replays at most one parked request after an unlock, in this order: note, relay, scanned
     * recipient, package, photos. Each branch clears its field before acting, and the first match
     * returns. With nothing pending it just shows the gallery.
     */
    void afterUnlock() {
        // Opens the vault page first so the notes editor sits on top of it in navigation.
        if (pendingNoteText != null) { String text = pendingNoteText; pendingNoteText = null; open(); new PrivateNotesScreen(this).edit(null, text); return; }
        if (relayRequested) { relayRequested = false; new RelayPhotoScreen(this).open(); return; }
        if (pendingRecipient != null && pendingSelection != null) {
            // Restores the selection captured at scan time, because lock cleared selected before
            // the unlock.
            selected.addAll(pendingSelection); String code = pendingRecipient;
            pendingRecipient = null; pendingSelection = null; sendSelected(code); return;
        }
        if (pendingPackage != null) { byte[] content = pendingPackage; pendingPackage = null; previewPackage(content); return; }
        if (pendingPhotos != null) { List<Uri> uris = pendingPhotos; pendingPhotos = null; importPhotos(uris); return; }
        open();
    }

    /**
     * Draws the unlocked gallery: note and security actions, then one card per photo with a
     * selection checkbox, and finally the send button, which stays hidden until something is
     * selected.
     */
    void gallery() {
        activity.button(activity.body, "Private notepad", () -> new PrivateNotesScreen(this).open());
        features.info(activity.body, photos.length() + " private photos · locked when you leave the app");
        activity.button(activity.body, "Lock vault", () -> { lock(); open(); });
        LinearLayout add = activity.section("vault-add", "Add photos", "");
        activity.button(add, "Take photo", this::takePhoto);
        activity.button(add, "Choose photos", () -> features.choosePhotos(uris -> {
            // Parks the choice first so a lock during picking still imports after the next unlock;
            // when unlocked the field is cleared and the import runs at once.
            pendingPhotos = uris;
            if (unlocked()) { pendingPhotos = null; importPhotos(uris); } else open();
        }));
        activity.button(activity.body, "Other ways to share", this::otherSharing);
        LinearLayout security = activity.section("vault-protection", "Vault security", "");
        activity.button(security, "Enable biometric unlock", () -> biometrics(true));
        activity.button(security, "Change vault code or password", this::changeCredential);
        for (int i = 0; i < photos.length(); i++) {
            // Entries that are not JSON objects are skipped rather than failing the whole gallery.
            JSONObject photo = photos.optJSONObject(i); if (photo == null) continue;
            LinearLayout card = activity.card();
            features.attempt(() -> { features.photo(card, PortableCrypto.bytes(photo, "data"), 180); return null; });
            CheckBox check = new CheckBox(activity);
            check.setText(photo.optString("caption").isEmpty() ? "Private photo" : photo.optString("caption"));
            check.setChecked(selected.contains(photo.optString("id")));
            check.setOnCheckedChangeListener((buttonView, checked) -> {
                if (checked) {
                    // Caps the selection at six. Unchecking the box fires this listener again with
                    // checked false, which removes an id that was never added and leaves the set
                    // unchanged.
                    if (selected.size() >= 6) {
                        check.setChecked(false);
                        activity.toast("Select up to six photos");
                        return;
                    }
                    selected.add(photo.optString("id"));
                } else selected.remove(photo.optString("id"));
                // Keeps the send button in step with the selection; for example one photo reads
                // "Send 1 selected photo" and three read "Send 3 selected photos".
                if (selectedPhotoSend != null) { selectedPhotoSend.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE); selectedPhotoSend.setText("Send " + selected.size() + " selected photo" + (selected.size() == 1 ? "" : "s")); }
            });
            card.addView(check);
            activity.button(card, "Open photo", () -> photo(photo));
        }
        // Kept in a field so the checkbox listeners created above can update it after it exists.
        selectedPhotoSend = activity.button(activity.body, "Send " + selected.size() + " selected photo" + (selected.size() == 1 ? "" : "s"), () -> new RelayPhotoScreen(this).choose());
        selectedPhotoSend.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        if (photos.length() == 0) features.info(activity.body, "Photos taken here stay inside DradeZo unless you explicitly export a copy.");
    }

    /**
     * Lists the nearby QR and encrypted-file transfer options. The unlock check sits inside
     * attempt, after the navigation entry is registered.
     */
    void otherSharing() {
        features.attempt(() -> {
            activity.navigation.show("vault-other-sharing", this::otherSharing, true);
            WireModel.require(unlocked(), "Unlock your vault first");
            activity.page = "vault"; activity.screen("Other ways to share");
            features.info(activity.body, "These alternatives are for nearby transfers or sending an encrypted file yourself. Use a saved connection for everyday sending.");
            activity.button(activity.body, "Scan nearby receiving QR", this::scanSelected);
            activity.button(activity.body, "Show nearby receiving QR", this::receiveNearby);
            features.info(activity.body, "Nearby QR transfers need the same Wi-Fi or hotspot. Select photos in the vault before sending.");
            activity.button(activity.body, "Send encrypted photo file", this::sendSelected);
            activity.button(activity.body, "Receive encrypted photo file", this::receiving);
            features.info(activity.body, "File transfers use a separate receiving code and fingerprint check. This does not create a saved phone connection.");
            activity.button(activity.body, "Back to Notes and photo vault", this::open);
            return null;
        });
    }

    void importPhotos(List<Uri> uris) {
        // Checks run in this order: Pro access, then unlock (which parks the URIs), then a count
        // of one to six.
        if (!features.requirePro()) return;
        if (!unlocked()) { pendingPhotos = uris; open(); return; }
        if (uris.size() > 6 || uris.isEmpty()) { activity.toast("Choose one to six photos at a time"); open(); return; }
        final int expectedGeneration = generation;
        features.work("Removing metadata and preparing photos…", () -> {
            JSONArray prepared = new JSONArray();
            // Each picked image becomes a new entry with a fresh id, the current time and an empty
            // caption, with its data taken from PhotoTools.clean at a size argument of 1600.
            for (Uri uri : uris) prepared.put(WireModel.obj("id", WireModel.id(), "createdAt", WireModel.now(),
                    "caption", "", "data", PortableCrypto.b64(PhotoTools.clean(activity, uri, 1600))));
            return prepared;
        }, prepared -> reviewPhotos(prepared, uris, expectedGeneration));
    }

    /**
     * The raw camera bytes are zeroed on every path, both when the vault is locked or stale and
     * after cleaning.
     */
    void previewCapturedPhoto(byte[] photo, int expectedGeneration) {
        if (!unlocked() || generation != expectedGeneration) { Arrays.fill(photo, (byte) 0); return; }
        features.work("Preparing private photo…", () -> {
            try { return new JSONArray().put(WireModel.obj("id", WireModel.id(), "createdAt", WireModel.now(),
                    "caption", "", "data", PortableCrypto.b64(PhotoTools.clean(photo, 1600)))); }
            finally { Arrays.fill(photo, (byte) 0); }
        }, prepared -> reviewPhotos(prepared, null, expectedGeneration));
    }

    /**
     * Shows prepared photos for approval before anything is stored. originals is null for camera
     * shots, which hides the option to delete originals.
     */
    void reviewPhotos(JSONArray prepared, List<Uri> originals, int expectedGeneration) { features.attempt(() -> {
            // A stale or locked session drops the review silently.
            if (expectedGeneration != generation || !unlocked()) return null;
            activity.navigation.show("vault-add-review", this::open, true); activity.page = "vault"; activity.screen("Review photos to add");
            for (int i = 0; i < prepared.length(); i++) features.photo(activity.body, PortableCrypto.bytes(prepared.getJSONObject(i), "data"), 180);
            EditText caption = features.input(activity.body, "Caption (optional, up to 120 characters)", "");
            CheckBox deleteOriginals = new CheckBox(activity);
            if (originals != null) {
                deleteOriginals.setText("After saving, ask to remove originals from Photos");
                activity.body.addView(deleteOriginals);
                features.info(activity.body, "Embedded source metadata is removed. The original is only deleted if you approve Android’s separate deletion prompt.");
            } else features.info(activity.body, "This photo was taken inside DradeZo and has not been saved to your phone’s gallery. Save it to keep an encrypted vault copy.");
            activity.button(activity.body, "Save photos to vault", () -> features.attempt(() -> {
                // Rechecked at tap time, because the vault may have locked while the review was
                // open.
                WireModel.require(unlocked() && expectedGeneration == generation, "Unlock the vault and try again");
                WireModel.require(caption.getText().length() <= 120, "Caption must be 120 characters or fewer");
                // Reparsing a string copy lets a failed save leave photos unchanged.
                JSONArray updated = new JSONArray(photos.toString());
                for (int i = 0; i < prepared.length(); i++) {
                    // The one caption field is applied to every photo in the batch.
                    JSONObject photo = prepared.getJSONObject(i); photo.put("caption", caption.getText().toString()); updated.put(photo);
                }
                if (savePhotos(updated)) {
                    activity.toast("Photos saved in vault");
                    // Originals are only offered for deletion after the vault copy has been
                    // persisted.
                    if (originals != null && deleteOriginals.isChecked()) deleteOriginals(originals);
                    open();
                }
                return null;
            }));
            activity.button(activity.body, "Cancel", this::open);
            return null;
        });
    }

    /**
     * Maps picker URIs to MediaStore URIs and skips those it cannot map. The remaining ones go
     * into a single system deletion request, whose outcome arrives in activityResult under request
     * code 208.
     */
    void deleteOriginals(List<Uri> uris) {
        features.attempt(() -> {
            ArrayList<Uri> list = new ArrayList<>();
            for (Uri uri : uris) {
                Uri media = MediaStore.getMediaUri(activity, uri);
                if (media != null) list.add(media);
            }
            if (list.isEmpty()) { activity.toast("These originals cannot be removed here. Remove them in their source app if wanted."); return null; }
            PendingIntent intent = MediaStore.createDeleteRequest(activity.getContentResolver(), list);
            activity.startIntentSenderForResult(intent.getIntentSender(), 208, null, 0, 0, 0);
            return null;
        });
    }

    /**
     * Requires an unlocked vault and Pro access. Without camera permission it stores itself in
     * cameraPermission and asks under request code 402; otherwise it creates and shows a
     * VaultCamera when none exists.
     */
    void takePhoto() {
        if (!unlocked()) { open(); return; }
        if (!features.requirePro()) return;
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermission = this::takePhoto;
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 402);
            return;
        }
        if (camera == null) { camera = new VaultCamera(this); camera.show(); }
    }

    /**
     * Claims only the deletion-request result code and reports whether the user approved it; every
     * other code returns false for other handlers.
     */
    boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 208) return false;
        activity.toast(resultCode == Activity.RESULT_OK ? "Original deletion approved" : "Originals kept"); return true;
    }

    /**
     * Photo detail screen. The navigation entry looks the photo up again by id on restore, so a
     * later caption edit is shown and a deleted photo falls back to the vault.
     */
    void photo(JSONObject photo) { features.attempt(() -> {
        String photoId = photo.getString("id");
        activity.navigation.show("vault-photo:" + photoId, () -> features.attempt(() -> {
            if (!unlocked()) { open(); return null; }
            JSONObject liveValue = WireModel.find(photos, photoId);
            if (liveValue == null) open(); else photo(liveValue);
            return null;
        }), true); activity.page = "vault"; activity.screen("Private photo");
        features.photo(activity.body, PortableCrypto.bytes(photo, "data"), 420);
        activity.label(activity.body, photo.optString("caption"), 18, android.graphics.Color.WHITE);
        activity.button(activity.body, "Save a copy to Photos", () -> new android.app.AlertDialog.Builder(activity)
                .setTitle("Export outside the vault?").setMessage("The copy is no longer vault-protected and may sync through your gallery backup service. The vault original stays.")
                .setNegativeButton("Cancel", null).setPositiveButton("Save copy", (dialog, which) -> features.work("Saving copy…", () -> {
                    // Export inserts a MediaStore row marked pending, writes the cleaned JPEG, and
                    // then clears the pending flag. If writing fails the row is deleted so no
                    // half-written image stays behind.
                    byte[] jpeg = PhotoTools.clean(PortableCrypto.bytes(photo, "data"), 1600); ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "DradeZo-" + WireModel.id() + ".jpg"); values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/DradeZo"); values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("Could not create photo copy");
                    try {
                        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                            if (out == null) throw new IOException("Could not save photo"); out.write(jpeg);
                        }
                        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); activity.getContentResolver().update(uri, values, null, null); return true;
                    } catch (Exception error) { activity.getContentResolver().delete(uri, null, null); throw error; }
                }, ignored -> activity.toast("Copy saved to Photos"))).show());
        activity.button(activity.body, "Send to a connection", () -> {
            // Replaces the whole selection with just this photo before opening the relay chooser.
            selected.clear(); selected.add(photo.optString("id")); new RelayPhotoScreen(this).choose();
        });
        activity.button(activity.body, "Other ways to share", () -> {
            selected.clear(); selected.add(photo.optString("id")); otherSharing();
        });
        activity.button(activity.body, "Share photo outside vault", () -> new android.app.AlertDialog.Builder(activity)
                .setTitle("Share an unencrypted copy?").setMessage("The receiving app will get the photo outside DradeZo’s vault protection.")
                .setNegativeButton("Cancel", null).setPositiveButton("Choose app", (dialog, which) -> features.attempt(() -> {
                    // Checked again when the dialog is confirmed, because the vault may have
                    // locked while it was open.
                    WireModel.require(unlocked(), "Unlock vault first");
                    features.shareBytes(PhotoTools.clean(PortableCrypto.bytes(photo, "data"), 1600), "DradeZo-photo.jpg", "image/jpeg"); return null;
                })).show());
        activity.button(activity.body, "Delete photo", () -> new android.app.AlertDialog.Builder(activity)
                .setTitle("Delete this vault photo?").setMessage("This cannot be undone except from an earlier backup.")
                .setNegativeButton("Cancel", null).setPositiveButton("Delete", (dialog, which) -> features.attempt(() -> {
                    // Builds a new list without the matching id and saves it; the in-memory list
                    // changes only if the save succeeds.
                    JSONArray next = new JSONArray();
                    for (int i = 0; i < photos.length(); i++) if (!photos.getJSONObject(i).getString("id").equals(photo.getString("id"))) next.put(photos.get(i));
                    if (savePhotos(next)) open(); return null;
                })).show());
        activity.button(activity.body, "Back to vault", this::open); return null;
    }); }

    /**
     * Returns this vault's package receiving private key. It is generated lazily as 32 random
     * bytes, sealed under the vault key with PortableCrypto.CONTEXT, and persisted before use. A
     * failed save throws so an unsaved identity is never handed out. Each call returns an array
     * the caller should zero.
     */
    byte[] packagePrivate() throws Exception {
        WireModel.require(unlocked(), "Unlock your vault first");
        if (WireModel.has(activity.vaultEnvelope, "packagePrivateKey"))
            return PortableCrypto.open(PortableCrypto.bytes(activity.vaultEnvelope, "packagePrivateKey"), key, PortableCrypto.CONTEXT);
        byte[] generated = PortableCrypto.random(32);
        JSONObject envelope = WireModel.copy(activity.vaultEnvelope);
        envelope.put("packagePrivateKey", PortableCrypto.b64(PortableCrypto.seal(generated, key, PortableCrypto.CONTEXT)));
        if (!persist(envelope)) throw new java.io.IOException("Could not save receiving identity");
        return generated;
    }

    void receiving() { features.attempt(() -> {
        // Only the public half is needed for display, so the private key is zeroed straight away.
        byte[] privateKey = packagePrivate(); byte[] publicKey = PortableCrypto.publicFromPrivate(privateKey);
        Arrays.fill(privateKey, (byte) 0); activity.page = "vault";
        // The shareable code is the fixed prefix followed by the base64 public key.
        features.codePage("Vault receiving code", "dradezo-vault-key:" + PortableCrypto.b64(publicKey), null);
        activity.page = "vault";
        features.info(activity.body, "Fingerprint: " + PortableCrypto.fingerprint(publicKey));
        features.info(activity.body, "Confirm this fingerprint with the sender. This public code cannot unlock your vault. Back up after creating it so old packages remain accessible on a replacement phone.");
        activity.button(activity.body, "Choose encrypted package",
                () -> features.chooseFile(uri -> features.work("Reading encrypted package…", () -> features.read(uri, 24_000_000), this::receive)));
        return null;
    }); }

    /**
     * Parks the package when locked; unlocking then continues in previewPackage through
     * afterUnlock.
     */
    void receive(byte[] content) {
        pendingPackage = content;
        if (!unlocked()) {
            open();
            return;
        }
        pendingPackage = null;
        previewPackage(content);
    }

    /**
     * Decrypts a package with the receiving key and shows its photos for approval. The private key
     * is fetched up front and zeroed in the work block's finally, whether opening succeeds or
     * fails. Each photo's data is passed through PhotoTools.clean before it is shown.
     */
    void previewPackage(byte[] content) {
        byte[] privateKey;
        try { privateKey = packagePrivate(); } catch (Exception error) { activity.error("Cannot open package", error); return; }
        final int expectedGeneration = generation;
        features.work("Unlocking photo package…", () -> {
            try { JSONObject package_ = PortableCrypto.packageOpen(content, privateKey); JSONArray value = package_.getJSONArray("photos");
                for (int i = 0; i < value.length(); i++) { JSONObject photo = value.getJSONObject(i); photo.put("data", PortableCrypto.b64(PhotoTools.clean(PortableCrypto.bytes(photo, "data"), 1600))); }
                return package_; }
            finally { Arrays.fill(privateKey, (byte) 0); }
        }, packageValue -> features.attempt(() -> {
            // Results that return after a lock raise an error instead of being shown.
            WireModel.require(expectedGeneration == generation && unlocked(), "Vault locked. Reopen the package after unlocking."); activity.page = "vault"; activity.screen("Review received photos");
            JSONArray value = packageValue.getJSONArray("photos");
            for (int i = 0; i < value.length(); i++) {
                JSONObject photo = value.getJSONObject(i); features.photo(activity.body, PortableCrypto.bytes(photo, "data"), 160); features.info(activity.body, photo.getString("caption"));
            }
            features.info(activity.body, "Encryption does not verify the sender. Only approve a package you expected.");
            activity.button(activity.body, "Approve and save to vault", () -> features.attempt(() -> {
                // The package id is compared with importedPackages, so the same package cannot be
                // saved twice.
                WireModel.require(expectedGeneration == generation && unlocked(), "Unlock vault again"); String id = PortableCrypto.packageID(content);
                JSONArray imported = WireModel.array(activity.vaultEnvelope, "importedPackages");
                for (int i = 0; i < imported.length(); i++) WireModel.require(!imported.getString(i).equals(id), "This package is already in your vault");
                JSONArray updated = new JSONArray(photos.toString());
                // Every received photo gets a new local id, so sender ids never clash with
                // existing vault ids.
                for (int i = 0; i < value.length(); i++) {
                    // Package timestamps are milliseconds since 1970; the vault stores seconds since 2001-01-01.
                    JSONObject photo = WireModel.copy(value.getJSONObject(i)); photo.put("id", WireModel.id()).put("createdAt", photo.getDouble("createdAt") / 1000 - 978307200); updated.put(photo);
                }
                // The re-sealed photos and the updated importedPackages list go into one envelope
                // and are persisted together, so the duplicate record and the photos are stored as
                // a single change.
                JSONObject envelope = WireModel.copy(activity.vaultEnvelope);
                envelope.put("ciphertext", PortableCrypto.b64(PortableCrypto.seal(updated.toString().getBytes(StandardCharsets.UTF_8), key, null)));
                JSONArray importedCopy = new JSONArray(imported.toString()); importedCopy.put(id); envelope.put("importedPackages", importedCopy);
                if (persist(envelope)) { photos = updated; open(); activity.toast("Photos saved in your vault"); } return null; }));
            activity.button(activity.body, "Cancel", this::open); return null;
        }));
    }

    /**
     * Snapshots the current selection, then scans a recipient QR. The scanned code and selection
     * are parked and resumed through afterUnlock, which ends in sendSelected with that code.
     */
    void scanSelected() {
        if (!features.requirePro()) return;
        features.attempt(() -> {
            WireModel.require(unlocked() && !selected.isEmpty() && selected.size() <= 6, "Select one to six photos first");
            Set<String> chosen = new HashSet<>(selected);
            features.scanCamera(code -> {
                pendingSelection = chosen; pendingRecipient = code.trim();
                if (unlocked()) afterUnlock(); else open();
            });
            return null;
        });
    }

    /**
     * Blank recipient means manual mode: paste a code and tick the fingerprint confirmation.
     */
    void sendSelected() { sendSelected(""); }

    /**
     * Builds the send screen for the selected photos. A scanned recipient hides the code field and
     * skips the confirmation checkbox; a blank one asks for a pasted code. Nearby codes send over
     * the local network, and other codes produce a file to share.
     */
    void sendSelected(String scannedRecipient) {
        if (!features.requirePro()) return;
        features.attempt(() -> {
            WireModel.require(unlocked() && !selected.isEmpty() && selected.size() <= 6, "Select one to six photos first");
            // A scanned code is parsed up front so a malformed QR fails before the screen is
            // drawn.
            if (!scannedRecipient.isBlank()) {
                if (scannedRecipient.startsWith("dradezo-nearby:")) NearbyTransfer.parse(scannedRecipient);
                else PortableCrypto.receivingKey(scannedRecipient);
            }
            JSONArray chosen = new JSONArray();
            // Copies the selected photos now, so later changes to the selection do not change what
            // this screen sends.
            for (int i = 0; i < photos.length(); i++) if (selected.contains(photos.getJSONObject(i).getString("id"))) chosen.put(WireModel.copy(photos.getJSONObject(i)));
            activity.page = "vault"; activity.screen(scannedRecipient.isBlank() ? "Send encrypted photos" : "Confirm photo recipient");
            if (!scannedRecipient.isBlank())
                features.info(activity.body, "Check this fingerprint with the other phone, then confirm to send " + chosen.length() + " selected photo" + (chosen.length() == 1 ? "." : "s."));
            EditText code = features.input(activity.body, "Paste recipient’s receiving code", "");
            if (scannedRecipient.isBlank()) activity.button(activity.body, "Scan receiving QR", this::scanSelected);
            else code.setVisibility(View.GONE);
            CheckBox confirmed = new CheckBox(activity); confirmed.setText("I confirmed the fingerprint with the recipient");
            if (scannedRecipient.isBlank()) activity.body.addView(confirmed);
            TextView fingerprint = activity.label(activity.body, "", 14, activity.muted);
            // Any edit unticks the confirmation and recomputes the fingerprint from the nearby or
            // file code format.
            code.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    confirmed.setChecked(false); try { fingerprint.setText(PortableCrypto.fingerprint(text.toString().trim().startsWith("dradezo-nearby:") ? NearbyTransfer.parse(text.toString()).recipientKey() : PortableCrypto.receivingKey(text.toString()))); }
                    catch (Exception ignored) { fingerprint.setText("Enter a valid vault receiving code"); }
                }
                public void afterTextChanged(android.text.Editable text) {}
            });
            // Setting the text fires the watcher, so a scanned code's fingerprint appears without
            // typing.
            code.setText(scannedRecipient);
            activity.button(activity.body, scannedRecipient.isBlank() ? "Send selected photos" : "Confirm recipient & send photos", () -> features.attempt(() -> {
                // A scanned code counts as confirmed on the screen itself; a pasted one needs the
                // checkbox.
                WireModel.require(unlocked() && (!scannedRecipient.isBlank() || confirmed.isChecked()), "Unlock the vault and confirm the fingerprint first");
                String value = code.getText().toString().trim();
                NearbyTransfer.Code nearby = value.startsWith("dradezo-nearby:") ? NearbyTransfer.parse(value) : null;
                byte[] recipientKey;
                if (nearby != null) {
                    // Nearby sending needs local network permission; the send is stored as the
                    // retry and the request is made.
                    if (!networkAllowed()) { networkPermission = () -> sendSelected(value); requestNetwork(); return null; }
                    recipientKey = nearby.recipientKey();
                } else recipientKey = PortableCrypto.receivingKey(value);
                // Captures the generation for the background block and its callback.
                int expectedGeneration = generation;
                features.work("Encrypting selected photos…", () -> {
                    JSONArray prepared = new JSONArray();
                    for (int i = 0; i < chosen.length(); i++) {
                        // Vault timestamps count seconds since 2001-01-01; packages carry milliseconds since 1970.
                        JSONObject photo = WireModel.copy(chosen.getJSONObject(i)); photo.put("createdAt", (photo.getDouble("createdAt") + 978307200) * 1000)
                                .put("data", PortableCrypto.b64(PhotoTools.clean(PortableCrypto.bytes(photo, "data"), 1600)));
                        prepared.put(photo);
                    }
                    // The cleaned, re-timestamped photos are sealed to the recipient's public key
                    // as a single package.
                    return PortableCrypto.packageSeal(WireModel.obj("photos", prepared), recipientKey);
                }, package_ -> features.attempt(() -> {
                    WireModel.require(expectedGeneration == generation && unlocked(), "Vault locked; prepare the package again");
                    if (nearby == null) features.shareBytes(package_, "DradeZo-Photos.owevault", "application/octet-stream");
                    else {
                        // Stored so lock can close an in-flight send.
                        NearbyTransfer.Sender sender = new NearbyTransfer.Sender(); nearbySender = sender;
                        features.work("Sending encrypted photos nearby…", () -> { sender.send(nearby, package_); return true; }, ignored -> {
                            // Cleared only if no newer send has replaced it.
                            if (nearbySender == sender) nearbySender = null;
                            if (expectedGeneration == generation && unlocked()) activity.toast("Delivered. The recipient still needs to approve saving.");
                        });
                    }
                    return null;
                }));
                return null; }));
            activity.button(activity.body, "Cancel", this::open);
            features.info(activity.body, !scannedRecipient.isBlank() && scannedRecipient.startsWith("dradezo-nearby:")
                    ? "Your selected photos will be encrypted and sent directly to the other phone over your Wi-Fi or hotspot. The recipient reviews before saving."
                    : "Only the intended receiving vault can decrypt this file. Send it through Signal, Molly, Threema or another messenger. No gallery copy or DradeZo server is used.");
            return null;
        });
    }

    /**
     * Below SDK level 37 no local network permission is checked; from there on it must be granted.
     */
    boolean networkAllowed() { return Build.VERSION.SDK_INT < 37 || activity.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED; }
    void requestNetwork() { activity.requestPermissions(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 404); }
    /**
     * Closes any receiving server and zeroes its private key; safe to call when nothing is
     * running.
     */
    void stopNearby() { if (nearbyServer != null) { nearbyServer.close(); nearbyServer = null; } if (nearbyPrivate != null) { Arrays.fill(nearbyPrivate, (byte) 0); nearbyPrivate = null; } }

    /**
     * Starts a local receiving server keyed to this vault's package identity and shows its QR. Any
     * earlier server is stopped first, and the private key stays in nearbyPrivate until
     * stopNearby.
     */
    void receiveNearby() {
        if (!networkAllowed()) { networkPermission = this::receiveNearby; requestNetwork(); return; }
        features.attempt(() -> {
            WireModel.require(unlocked(), "Unlock your vault first"); stopNearby();
            byte[] privateKey = packagePrivate(); nearbyPrivate = privateKey;
            NearbyTransfer.Server server = new NearbyTransfer.Server(PortableCrypto.publicFromPrivate(privateKey)); nearbyServer = server;
            int expectedGeneration = generation;
            features.codePage("Nearby receiving QR", server.code.link(), null);
            features.info(activity.body, "Keep this screen open. The sender scans this private QR within five minutes. Both phones must use the same Wi-Fi or hotspot. You review before saving.");
            features.info(activity.body, "Fingerprint: " + PortableCrypto.fingerprint(server.code.recipientKey()));
            activity.button(activity.body, "Cancel nearby transfer", () -> { stopNearby(); open(); });
            // The received bytes are opened once with the held key, so a package that fails to
            // open throws here before anything is posted to the UI. Accepted packages are then
            // previewed only if the session is unchanged.
            server.start(received -> { PortableCrypto.packageOpen(received, privateKey); activity.runOnUiThread(() -> {
                if (expectedGeneration == generation && unlocked()) previewPackage(received);
            }); }, message -> activity.runOnUiThread(() -> { if (expectedGeneration == generation && unlocked()) activity.toast(message); }));
            return null;
        });
    }

    /**
     * Re-keys the vault under a new credential, re-encrypting everything held under the old key,
     * and drops biometric unlock.
     */
    void changeCredential() {
        LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL);
        Spinner choice = CredentialChoice.add(activity, form);
        EditText first = features.settings.password(form, "New separate code or password");
        EditText confirm = features.settings.password(form, "Confirm new credential");
        features.info(form, "Use 12–128 characters or a separate 6–12 digit code. Old backups still need the old credential. Re-enable biometrics after changing it.");
        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(activity).setTitle("Change vault protection")
                .setView(form).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // Setting the click listener after the dialog is shown replaces the default dismiss, so an
        // invalid entry keeps the dialog open with an error.
        alert.setOnShowListener(ignored -> alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String secret = first.getText().toString();
            if (!CredentialChoice.valid(choice, secret) || !secret.equals(confirm.getText().toString())) { first.setError("Enter a valid matching credential"); return; }
            final int expectedGeneration = generation;
            features.work("Changing vault protection…", () -> {
                // A fresh 16-byte salt gives a new key even when the new credential equals the old
                // one.
                WireModel.require(unlocked(), "Vault locked"); byte[] salt = PortableCrypto.random(16); byte[] replacementKey = PortableCrypto.key(secret.toCharArray(), salt);
                JSONObject envelope = WireModel.copy(activity.vaultEnvelope); envelope.put("salt", PortableCrypto.b64(salt))
                        .put("ciphertext", PortableCrypto.b64(PortableCrypto.seal(photos.toString().getBytes(StandardCharsets.UTF_8), replacementKey, null)))
                        .put("biometricEnabled", false).remove("androidBiometric");
                // Notes and the package private key are decrypted with the old key and re-sealed
                // with the new one, so neither is lost by the change.
                if (WireModel.has(envelope, "notesCiphertext")) envelope = PrivateNotes.write(envelope, PrivateNotes.read(activity.vaultEnvelope, key), replacementKey);
                if (WireModel.has(envelope, "packagePrivateKey")) {
                    byte[] packageKey = PortableCrypto.open(PortableCrypto.bytes(envelope, "packagePrivateKey"), key, PortableCrypto.CONTEXT);
                    envelope.put("packagePrivateKey", PortableCrypto.b64(PortableCrypto.seal(packageKey, replacementKey, PortableCrypto.CONTEXT))); Arrays.fill(packageKey, (byte) 0);
                }
                return new Unlock(envelope, replacementKey, photos); }, replacement -> {
                    if (expectedGeneration != generation || !unlocked()) { Arrays.fill(replacement.key, (byte) 0); return; }
                    // The new envelope is persisted before the old key is zeroed and swapped out,
                    // and the now-stale keystore entry is deleted. If the save fails the
                    // replacement key is wiped and the old credential stays in effect.
                    if (persist(replacement.envelope)) { Arrays.fill(key, (byte) 0); key = replacement.key; clearBiometric(); alert.dismiss(); open(); activity.toast("Vault protection changed"); }
                    else Arrays.fill(replacement.key, (byte) 0);
                });
        }));
        alert.show();
    }

    /**
     * Keystore alias of the biometric wrapping key, unique per package name.
     */
    String alias() { return activity.getPackageName() + ".vault.biometric"; }
    /**
     * Deletes the keystore entry and ignores any failure, including an entry that does not exist.
     */
    void clearBiometric() { try { java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore"); store.load(null); store.deleteEntry(alias()); } catch (Exception ignored) {} }
    /**
     * Marks biometrics as needing setup again and shows the unlock form if locked.
     */
    void biometricRecovery() { biometricUnavailable = true; if (!unlocked()) open(); }

    /**
     * With enable set, a new biometric-bound AES key wraps the current vault key. Otherwise the
     * stored wrap is decrypted to unlock. Both paths need strong biometrics and a Cipher
     * initialised before the prompt, which hands back the authenticated Cipher.
     */
    void biometrics(boolean enable) {
        features.attempt(() -> {
            if (enable) WireModel.require(unlocked(), "Unlock with your vault credential first");
            WireModel.require(activity.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS, "Strong biometrics are unavailable. Use your separate vault credential.");
            java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore"); store.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (enable) {
                // Any old entry is removed first. The new key requires strong biometric
                // authentication for every use and is invalidated when biometric enrollment
                // changes.
                clearBiometric(); KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias(), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true).setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                        .setInvalidatedByBiometricEnrollment(true).build());
                cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
            } else {
                JSONObject biometricWrap = activity.vaultEnvelope.getJSONObject("androidBiometric");
                // A missing key, or one invalidated by an enrollment change, leads to recovery
                // mode instead of an error.
                try { SecretKey secretKey = (SecretKey) store.getKey(alias(), null); if (secretKey == null) { biometricRecovery(); return null; }
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, PortableCrypto.bytes(biometricWrap, "iv")));
                } catch (android.security.keystore.KeyPermanentlyInvalidatedException | java.security.UnrecoverableKeyException recovery) { biometricRecovery(); return null; }
            }
            final int expectedGeneration = generation;
            new BiometricPrompt.Builder(activity).setTitle("Unlock DradeZo private vault")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButton("Use vault password", activity.getMainExecutor(), (dialog, which) -> {}).build()
                    .authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        // Cancelling the prompt stays silent; any other error points to the
                        // password.
                        public void onAuthenticationError(int code, CharSequence error) { if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) activity.toast("Use your separate vault password to unlock"); }
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { features.attempt(() -> {
                            // Authentication can finish after a lock, so the session is checked
                            // before the cipher is used.
                            WireModel.require(expectedGeneration == generation, "Vault session changed");
                            Cipher authenticated = result.getCryptoObject().getCipher(); JSONObject envelope = activity.vaultEnvelope;
                            if (enable) {
                                JSONObject updated = WireModel.copy(envelope);
                                // Encrypts the raw vault key bytes with the authenticated cipher
                                // and stores the cipher's IV with the ciphertext; the IV is needed
                                // to rebuild the decrypt cipher later.
                                updated.put("androidBiometric", WireModel.obj("iv", PortableCrypto.b64(authenticated.getIV()), "ciphertext", PortableCrypto.b64(authenticated.doFinal(key)))).put("biometricEnabled", true);
                                if (persist(updated)) { biometricUnavailable = false; activity.toast("Biometric unlock enabled"); }
                            } else {
                                // Unwraps the vault key, then decrypts and validates the photo
                                // list exactly as a credential unlock would.
                                byte[] unlockedKey = authenticated.doFinal(PortableCrypto.bytes(envelope.getJSONObject("androidBiometric"), "ciphertext"));
                                JSONArray loadedPhotos = new JSONArray(new String(PortableCrypto.open(PortableCrypto.bytes(activity.vaultEnvelope, "ciphertext"), unlockedKey, null), StandardCharsets.UTF_8));
                                validatePhotos(loadedPhotos); key = unlockedKey; photos = loadedPhotos; afterUnlock();
                            } return null; });
                        } });
            return null;
        });
    }
}
