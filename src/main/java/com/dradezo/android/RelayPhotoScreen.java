/*
 * Drives the vault screens for sending one to six selected vault photos to an approved paired
 * phone, and for reviewing photos that such a phone sent. A send runs choose, then confirm, then
 * upload: photos are copied and converted, sealed for the chosen connection, written to a local
 * outbox file, then posted. The outbox is deleted only after the server confirms storage, so a
 * failed send stays as a pending package that render offers to retry or withdraw. A receive runs
 * refreshInbox, then download, preview and acknowledge. Every background result is dropped unless
 * vault.generation still equals the value captured before the work began.
 */
package com.dradezo.android;

import static com.dradezo.android.WireModel.require;

import android.app.AlertDialog;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayPhotoScreen {
    final VaultScreens vault;
    final FeatureScreens features;
    final MainActivity activity;
    /**
     * Holds at most one sealed package awaiting upload; its presence is what pending() reports and
     * what blocks new sends.
     */
    final AtomicFile outbox;
    /**
     * The server's list of waiting deliveries; it is replaced whole on each successful refresh.
     */
    JSONArray inbox = new JSONArray();
    /**
     * Stays false until the first refresh succeeds, so render shows "Checking…" instead of
     * claiming nothing is waiting.
     */
    boolean loaded = false;

    RelayPhotoScreen(VaultScreens vault) {
        this.vault = vault;
        features = vault.features;
        activity = vault.activity;
        // Kept in the no-backup directory, which Android excludes from automatic backup.
        outbox = new AtomicFile(new File(activity.getNoBackupFilesDir(), RelayTransport.localName("relay-photo-outbox-v1.json")));
    }

    /**
     * Callers treat null as "no package waiting"; any other value is the exact sealed message last
     * written by confirm.
     */
    JSONObject pending() throws Exception { return RelayCloudBackups.read(outbox, 12_582_912); }

    /**
     * Re-fetches the connection list instead of trusting a Connection held by the caller, and
     * takes the first connected entry with this pairID. It runs the local pin check, then requires
     * a stored pin and an established-identity check at the current time. Any failure (no match,
     * no pin, verification false) reaches the IOException, so callers get a freshly verified
     * Connection or an exception.
     */
    RelayPairingClient.Connection checked(RelayPairingClient client, String pairID) throws Exception {
        // Pins are looked up under this device's own advertised deviceID.
        RelayLocalPins pins = new RelayLocalPins(activity, client.identity.advertisement().getString("deviceID"));
        for (RelayPairingClient.Connection c : client.list())
            if (c.pair.pairID.equals(pairID) && c.state.equals("connected")) {
                pins.check(c);
                if (pins.pins.has(pairID) && client.identity.verifyEstablished(
                    c.pair, c.proofs, c.approvals, RelayPairingClient.now())) return c;
                // Only the first matching connected entry is tried; if it fails, later entries
                // with the same pairID are not considered.
                break;
            }
        throw new IOException("Connection is no longer approved. Reconnect both phones before sharing.");
    }

    /**
     * Draws at once from current state, then starts an asynchronous refresh that calls render
     * again when it returns.
     */
    void open() {
        render();
        refreshInbox();
    }

    /**
     * Each require throws out of the lambda given to features.attempt, so nothing after a failed
     * check is drawn.
     */
    void render() {
        features.attempt(() -> {
            // Registered before the unlock check, so the navigation entry exists even when the
            // rest of the drawing aborts.
            activity.navigation.show("vault-connections", this::open, true);
            require(vault.unlocked(), "Unlock your vault first");
            activity.page = "vault";
            activity.screen("Photos with connections");
            features.info(activity.body, "Send to an approved phone over the internet. Your friend reviews before saving. Up to 6 photos per send; encrypted deliveries expire after 7 days.");
            JSONObject pending = pending();
            if (pending != null) {
                // Retry sends the stored JSON unchanged, so the id, signature and expiry stay the
                // same as on the first attempt.
                features.info(activity.body, "Encrypted upload waiting. Retry sends exactly the same package.");
                activity.button(activity.body, "Retry photo upload", () -> upload(pending));
                activity.button(activity.body, "Cancel waiting photo upload", () ->
                    new AlertDialog.Builder(activity).setTitle("Cancel this upload?")
                        .setMessage("Removes the cloud copy if it arrived and the local encrypted outbox. Original vault photos stay.")
                        .setNegativeButton("Keep", null)
                        .setPositiveButton("Cancel upload", (d, p) -> features.work("Removing encrypted copy…", () -> {
                            // Withdraw sends only the metadata (ciphertext stripped, header
                            // revalidated). The outbox is deleted only if the call returns without
                            // throwing, so a failed withdraw leaves the package available to try
                            // again.
                            new RelayPairingClient(activity).call("/v1/photos", WireModel.obj("action", "withdraw", "message", RelayPhotos.metadata(pending)));
                            outbox.delete();
                            return true;
                        }, ignored -> { if (vault.unlocked()) open(); })).show());
            } else activity.button(activity.body, "Send selected photos to connected phone", this::choose);
            activity.label(activity.body, "Received photos", 20, activity.purple);
            if (!loaded) features.info(activity.body, "Checking for received photos…");
            else if (inbox.length() == 0) features.info(activity.body, "No photos waiting for review");
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject item = inbox.getJSONObject(i);
                // Called only to validate; a malformed item throws and stops drawing the list at
                // that point.
                RelayPhotos.header(item);
                activity.button(activity.body, "Review photos · phone " + item.getString("senderID").substring(37), () -> download(item));
            }
            activity.button(activity.body, "Refresh received photos", this::refreshInbox);
            activity.button(activity.body, "Back to private vault", vault::open);
            return null;
        });
    }

    void refreshInbox() {
        // Captured before the background call; if the vault was locked or reopened meanwhile, the
        // listed result never replaces inbox.
        int generation = vault.generation;
        features.work("Checking received photos…", () -> new RelayPairingClient(activity)
            .call("/v1/photos", WireModel.obj("action", "list")).getJSONArray("photos"),
            array -> features.attempt(() -> {
                require(vault.unlocked() && generation == vault.generation, "Unlock the vault again");
                inbox = array;
                loaded = true;
                render();
                return null;
            }));
    }

    void choose() {
        if (!features.requirePro()) return;
        features.attempt(() -> {
            // Enforces the six-photo limit shown on screen.
            require(vault.unlocked() && !vault.selected.isEmpty() && vault.selected.size() <= 6,
                "Select one to six photos in the vault first");
            require(pending() == null, "Retry or cancel your waiting upload first");
            int generation = vault.generation;
            features.work("Loading approved phones…", () -> {
                RelayPairingClient client = new RelayPairingClient(activity);
                List<RelayPairingClient.Connection> usable = new ArrayList<>();
                // checked lists connections again for every candidate, so a failing pin or
                // identity check silently removes that phone from the choices.
                for (RelayPairingClient.Connection c : client.list()) {
                    if (!c.state.equals("connected")) continue;
                    try { checked(client, c.pair.pairID); usable.add(c); } catch (Exception ignored) {}
                }
                return usable;
            }, usable -> features.attempt(() -> {
                require(vault.unlocked() && generation == vault.generation, "Unlock vault again");
                if (usable.isEmpty()) {
                    new AlertDialog.Builder(activity).setTitle("Connect a phone first")
                        .setMessage("Connect and approve both phones once. Then choose this connection each time you send photos.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Connections & sharing", (d, p) -> features.openConnections(null)).show();
                    return null;
                }
                // labels is built in the same order as usable, so the picker's index p selects the
                // matching connection.
                List<String> labels = new ArrayList<>();
                RelayPairingClient client = new RelayPairingClient(activity);
                RelayLocalPins pins = new RelayLocalPins(activity, client.identity.advertisement().getString("deviceID"));
                for (RelayPairingClient.Connection c : usable) {
                    String contactID = pins.contact(c);
                    JSONObject contact = contactID == null ? null : WireModel.find(activity.model.getJSONArray("contacts"), contactID);
                    boolean inviter = client.identity.role(c.pair).equals("inviter");
                    // The remote device is whichever side of the pair this device's role is not.
                    String remote = inviter ? c.pair.recipientID : c.pair.inviterID;
                    labels.add((contact == null ? "Connected phone" : WireModel.displayName(contact)) + " · " + remote.substring(37));
                }
                // With a single usable phone the picker is skipped and the confirmation dialog
                // opens directly.
                if (usable.size() == 1) confirm(usable.get(0), labels.get(0));
                else new AlertDialog.Builder(activity).setTitle("Send to which approved phone?")
                    .setItems(labels.toArray(new String[0]), (d, p) -> confirm(usable.get(p), labels.get(p)))
                    .setNegativeButton("Cancel", null).show();
                return null;
            }));
            return null;
        });
    }

    void confirm(RelayPairingClient.Connection connection, String label) {
        new AlertDialog.Builder(activity).setTitle("Send selected photos to " + label + "?")
            .setMessage("Only that approved device can decrypt them. The recipient must review before saving. Originals stay in your vault.")
            .setNegativeButton("Cancel", null).setPositiveButton("Encrypt & send", (d, p) -> features.attempt(() -> {
                // Checked again at tap time, because the vault may have locked or a package may
                // have been queued since choose.
                require(vault.unlocked() && pending() == null, "Unlock vault and clear the waiting upload first");
                JSONArray selected = new JSONArray();
                // Walks vault.photos in vault order and keeps those whose id is selected, so the
                // selection order doesn't matter and stale ids are ignored.
                for (int i = 0; i < vault.photos.length(); i++) {
                    JSONObject photo = vault.photos.getJSONObject(i);
                    if (!vault.selected.contains(photo.getString("id"))) continue;
                    // A copy, so changing data and createdAt never touches vault.photos.
                    photo = WireModel.copy(photo);
                    // Vault times are seconds since 2001-01-01; deliveries carry Unix milliseconds.
                    photo.put("data", PortableCrypto.b64(PhotoTools.clean(PortableCrypto.bytes(photo, "data"), 1600)))
                        .put("createdAt", (photo.getDouble("createdAt") + 978_307_200.0) * 1000.0);
                    // Example: a vault createdAt of 100.5 becomes (100.5 + 978,307,200) × 1000 =
                    // 978,307,300,500 ms.
                    selected.put(photo);
                }
                // Its return value is unused; any exception it throws stops the send before
                // background work starts.
                PortableCrypto.batch(WireModel.obj("photos", selected));
                int generation = vault.generation;
                features.work("Encrypting selected photos…", () -> {
                    RelayPairingClient client = new RelayPairingClient(activity);
                    // The connection is verified again on the worker just before sealing; a fresh
                    // random 32-byte id names this delivery.
                    RelayPairingClient.Connection checked = checked(client, connection.pair.pairID);
                    return client.identity.sealPhotos(checked, WireModel.obj("photos", selected),
                        RelayProtocol.base64url(PortableCrypto.random(32)));
                }, sealed -> features.attempt(() -> {
                    require(vault.unlocked() && generation == vault.generation, "Vault locked. Nothing was queued; select photos again.");
                    // Persisted before the upload so a failed network call or closed app leaves a
                    // retryable package. The generation check above means a vault lock during
                    // encryption queues nothing.
                    RelayCloudBackups.write(outbox, sealed);
                    upload(sealed);
                    return null;
                }));
                return null;
            })).show();
    }

    /**
     * Shared by the first send and by retry from render. It re-verifies the pair, refuses packages
     * whose seven-day expiry has passed, and deletes the outbox only when the server's reply has
     * stored true. optBoolean yields false when that field is absent.
     */
    void upload(JSONObject message) {
        features.work("Uploading encrypted photos…", () -> {
            RelayPairingClient client = new RelayPairingClient(activity);
            checked(client, message.getString("pairID"));
            require(message.getLong("expiresAt") > RelayPairingClient.now(), "This upload expired. Cancel it and send a new package.");
            require(client.call("/v1/photos", WireModel.obj("action", "send", "message", message)).optBoolean("stored"),
                "Upload unconfirmed. Retry the waiting package.");
            outbox.delete();
            return true;
        }, ignored -> {
            activity.toast("Sent. Your friend can review and save it.");
            // The selection is cleared only while the vault is still unlocked. The info line is
            // added after vault.open has drawn its screen.
            if (vault.unlocked()) {
                vault.selected.clear();
                vault.open();
                features.info(activity.body, "Photo delivery sent to your approved connection. Your friend reviews before saving.");
            }
        });
    }

    /**
     * Verifies the pair, downloads the delivery, and makes sure it matches the listed item before
     * decrypting. Images are re-cleaned before preview, so only PhotoTools.clean output is ever
     * shown or saved.
     */
    void download(JSONObject item) {
        int generation = vault.generation;
        features.work("Downloading encrypted photos…", () -> {
            RelayPairingClient client = new RelayPairingClient(activity);
            RelayPairingClient.Connection connection = checked(client, item.getString("pairID"));
            JSONObject response = client.call("/v1/photos", WireModel.obj("action", "download", "photoID", item.getString("id")));
            JSONObject message = response.getJSONObject("photo");
            // The downloaded message must have the same header fields and signature as the listed
            // item; otherwise the user must refresh before reviewing.
            require(RelayPhotos.header(message).equals(RelayPhotos.header(item))
                && message.getString("signature").equals(item.getString("signature")), "Photo delivery changed; refresh first");
            // The ciphertext arrives beside the message, not inside it, and is attached so
            // openPhotos gets the complete delivery.
            message.put("ciphertext", response.getString("ciphertext"));
            JSONObject batch = client.identity.openPhotos(connection, message);
            JSONArray cleaned = batch.getJSONArray("photos");
            for (int i = 0; i < cleaned.length(); i++) {
                JSONObject photo = cleaned.getJSONObject(i);
                photo.put("data", PortableCrypto.b64(PhotoTools.clean(PortableCrypto.bytes(photo, "data"), 1600)));
            }
            return WireModel.obj("message", message, "batch", batch);
        }, opened -> features.attempt(() -> {
            require(vault.unlocked() && generation == vault.generation, "Vault locked. Download again after unlocking.");
            preview(opened.getJSONObject("message"), opened.getJSONObject("batch"), generation);
            return null;
        }));
    }

    /**
     * Asks the server to drop its copy; the reply is ignored and the screen reopens only while the
     * vault is unlocked.
     */
    void acknowledge(JSONObject item) {
        features.work("Removing reviewed cloud copy…", () -> {
            new RelayPairingClient(activity).call("/v1/photos", WireModel.obj("action", "acknowledge", "photoID", item.getString("id")));
            return true;
        }, ignored -> { if (vault.unlocked()) open(); });
    }

    /**
     * The receipt is derived from the header, so the same delivery always gives the same receipt.
     * A delivery already listed in importedPackages skips review and is only acknowledged.
     */
    void preview(JSONObject message, JSONObject batch, int generation) throws Exception {
        String receipt = RelayPhotos.receipt(message);
        JSONArray imported = WireModel.array(activity.vaultEnvelope, "importedPackages");
        for (int i = 0; i < imported.length(); i++) if (imported.getString(i).equals(receipt)) {
            activity.toast("Already saved. Removing the duplicate cloud delivery.");
            acknowledge(message);
            return;
        }
        activity.navigation.show("vault-connected-review", this::open, true);
        activity.page = "vault";
        activity.screen("Review connected photos");
        JSONArray photos = batch.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            features.photo(activity.body, PortableCrypto.bytes(photo, "data"), 180);
            features.info(activity.body, photo.getString("caption"));
        }
        features.info(activity.body, "From your approved device connection. Check the content before saving; device approval does not prove a person’s legal identity.");
        // The pair is verified again at tap time, on the worker, before anything is saved.
        activity.button(activity.body, "Approve & save to vault", () -> features.work("Checking approved connection…", () -> {
            checked(new RelayPairingClient(activity), message.getString("pairID"));
            return true;
        }, ignored -> features.attempt(() -> {
            require(vault.unlocked() && generation == vault.generation && message.getLong("expiresAt") > RelayPairingClient.now(),
                "Unlock vault again or refresh this expired delivery before saving");
            // Re-read from the current envelope rather than reusing the list read when the preview
            // opened, in case another save has finished since.
            JSONArray latestReceipts = WireModel.array(activity.vaultEnvelope, "importedPackages");
            for (int i = 0; i < latestReceipts.length(); i++) require(!latestReceipts.getString(i).equals(receipt), "Already saved");
            // A deep copy made by a JSON round trip, so vault.photos stays unchanged unless
            // persist succeeds.
            JSONArray updatedPhotos = new JSONArray(vault.photos.toString());
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = WireModel.copy(photos.getJSONObject(i));
                // Back from Unix milliseconds to vault seconds since 2001-01-01.
                photo.put("id", WireModel.id()).put("createdAt", photo.getDouble("createdAt") / 1000.0 - 978_307_200.0);
                // Each import gets a fresh id. Example: 978,307,300,500 ms gives 978,307,300.5 −
                // 978,307,200 = 100.5 vault seconds, reversing confirm.
                updatedPhotos.put(photo);
            }
            JSONObject updatedEnvelope = WireModel.copy(activity.vaultEnvelope);
            // The entire photo array is sealed again under the vault key, and the receipt is
            // stored in the same envelope write.
            updatedEnvelope.put("ciphertext", PortableCrypto.b64(PortableCrypto.seal(updatedPhotos.toString().getBytes(StandardCharsets.UTF_8), vault.key, null)));
            JSONArray newReceipts = new JSONArray(latestReceipts.toString());
            newReceipts.put(receipt);
            updatedEnvelope.put("importedPackages", newReceipts);
            // Memory changes and the server acknowledgment happen only after persist reports
            // success; if the acknowledgment fails, the stored receipt stops a second save.
            if (vault.persist(updatedEnvelope)) {
                vault.photos = updatedPhotos;
                activity.toast("Photos saved. If removal fails, refresh safely; they won’t be added twice.");
                acknowledge(message);
            }
            return null;
        })));
        // Declining removes the server copy without touching the vault.
        activity.button(activity.body, "Decline & remove cloud copy", () -> new AlertDialog.Builder(activity).setTitle("Decline these photos?")
            .setMessage("Removes the encrypted cloud copy without saving to your vault.")
            .setNegativeButton("Keep for later", null).setPositiveButton("Decline", (d, p) -> acknowledge(message)).show());
        activity.button(activity.body, "Review later", this::open);
    }
}
