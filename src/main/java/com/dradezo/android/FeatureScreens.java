/*
 * Builds and drives the profile-side screens: Pro access, profile QR codes and links, reviewing
 * received profiles and updates, and the pickers that bring in files, photos, QR images and camera
 * captures. Screens are drawn into the activity's shared body through page or codePage. Slow work
 * runs through work(), which shows a blocking progress dialog and hands its result back on the UI
 * thread. Each picker stores a one-shot callback in a pending field, starts an activity for a
 * request code, and activityResult later consumes and clears that callback. Exported files live in
 * per-export cache folders, and cleanExports removes those older than a day at startup.
 */
package com.dradezo.android;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeatureScreens {
    /**
     * Request codes passed to startActivityForResult. activityResult routes results back by these
     * values, and it claims every code from FILE up to 230.
     */
    static final int FILE = 201;
    static final int QR_IMAGE = 202;
    static final int QR_CAMERA = 203;
    static final int PHOTOS = 204;
    static final int SAVE_FILE = 205;

    final MainActivity activity;
    final VaultScreens vault;
    final SettingsScreens settings;
    final Documents documents;
    final BorrowedScreens borrowed;
    RelayPairingScreen relayPairing;
    boolean showRemoved = false;
    /**
     * asOf reads its cutoff from this filter using the system clock.
     */
    final LedgerDateFilter dateFilter = new LedgerDateFilter();
    double lastDetailCutoff = Double.NaN;
    /**
     * One-shot callbacks, each set just before its picker starts. activityResult clears each one
     * before calling it, so a second result for the same request finds null and is ignored.
     */
    Consumer<Uri> pendingFile;
    Consumer<String> pendingQR;
    Consumer<java.util.List<Uri>> pendingPhotos;
    /**
     * Set by camera() to the empty cache file the camera app writes into, and paired with
     * cameraResult. Both are cleared by the 207 branch of activityResult, whether the capture
     * succeeded or not.
     */
    File captureFile;
    Consumer<byte[]> cameraResult;
    /**
     * Holds the bytes, name and completion for saveFile until the SAVE_FILE result arrives with a
     * destination; cancelling the picker drops exportBytes and afterExport.
     */
    byte[] exportBytes;
    String exportName;
    Runnable afterExport;
    /**
     * Holds a retry of the same camera() call, stored while the camera permission request is
     * pending.
     */
    Runnable cameraPermission;

    /**
     * Stale exports are purged first, then each sub-screen is built with this instance, so they
     * all share the activity, the pending callbacks and the helpers below.
     */
    FeatureScreens(MainActivity activity) {
        this.activity = activity;
        cleanExports();
        vault = new VaultScreens(this);
        settings = new SettingsScreens(this);
        documents = new Documents(this);
        borrowed = new BorrowedScreens(this);
    }

    /**
     * Returns the ledger cutoff chosen in dateFilter, evaluated against the device's current clock
     * and time zone.
     */
    double asOf() {
        return dateFilter.cutoff(java.time.Clock.systemDefaultZone());
    }

    /**
     * Each export lives in its own folder under cache/exports. Folders last modified more than 24
     * hours ago are emptied and removed; loose files in the root and newer folders are kept. A
     * missing root makes listFiles return null, and the method does nothing.
     */
    void cleanExports() {
        java.io.File root = new java.io.File(activity.getCacheDir(), "exports");
        java.io.File[] directories = root.listFiles();
        if (directories == null) return;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a folder written yesterday at the same time or
        // earlier qualifies.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (java.io.File directory : directories) {
            if (!directory.isDirectory() || directory.lastModified() >= cutoff) continue;
            java.io.File[] files = directory.listFiles();
            // Files are removed before their folder because File.delete only removes an empty
            // directory.
            if (files != null) for (java.io.File file : files) if (file.isFile()) file.delete();
            directory.delete();
        }
    }

    /**
     * A unit of work that may throw any checked exception, so callers can wrap JSON, crypto and
     * I/O steps without their own try blocks.
     */
    interface Work<Done> { Done run() throws Exception; }

    <Done> void work(String message, Work<Done> job, Consumer<Done> done) {
        // The dialog cannot be cancelled, so the user waits until the background thread reports
        // back. Both success and failure dismiss it on the UI thread.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        // job runs on a fresh thread, off the UI thread. done always runs on the UI thread,
        // because it builds views and starts activities.
        new Thread(() -> {
            try {
                Done result = job.run();
                activity.runOnUiThread(() -> {
                    // If the activity was destroyed while the job ran, the result or error is
                    // dropped instead of touching a dead window.
                    if (activity.isDestroyed()) return;
                    dialog.dismiss();
                    // Exceptions from done are caught separately, so a failure while drawing the
                    // result shows the same error dialog as a failure in the job.
                    try {
                        done.accept(result);
                    } catch (Exception problem) {
                        activity.error("Could not complete", problem);
                    }
                });
            } catch (Exception problem) {
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    dialog.dismiss();
                    activity.error("Could not complete", problem);
                });
            }
        }).start();
    }

    /**
     * The synchronous counterpart of work: runs the operation on the calling thread and turns any
     * exception into the standard error message. Its return value is ignored.
     */
    void attempt(Work<?> operation) {
        try {
            operation.run();
        } catch (Exception problem) {
            activity.error("Could not complete", problem);
        }
    }

    /**
     * Computes the last instant of the current local day. It moves to midnight at the start of
     * tomorrow, then steps back one millisecond, so a date filter that includes values up to this
     * point covers all of today and nothing of tomorrow.
     */
    static double endToday() {
        java.util.Calendar calendar = java.util.Calendar
            .getInstance();
        calendar.add(java.util.Calendar.DATE, 1);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return ExchangeCodec.swiftSeconds(calendar.getTimeInMillis() - 1);
    }

    /**
     * Formats whole cents in the ledger's currency, falling back to AUD. Known codes get a short
     * symbol and any other code is used with a trailing space. BigDecimal.valueOf(abs, 2) places
     * the decimal point, so -1234 with AUD gives "−A$12.34" and 5 gives "A$0.05".
     */
    String money(long cents) {
        String code = activity.model.optString("currencyCode", "AUD");
        String prefix = java.util.Map.of("AUD", "A$", "USD", "US$", "NZD", "NZ$", "GBP", "£", "EUR", "€", "CAD", "CA$", "SGD", "S$").getOrDefault(code, code + " ");
        return (cents < 0 ? "−" : "") + prefix + java.math.BigDecimal.valueOf(Math.abs(cents), 2);
    }

    String balance(long cents) {
        return (cents == 0 ? "Settled" : cents > 0 ? "Owed to me" : "I owe") + " · " + money(Math.abs(cents));
    }

    void page(String title) {
        // Picks where the back action of a feature page leads. Unknown titles return to the
        // profile, and each title gets its own return key, "feature:" plus the title.
        Runnable action = switch (title) {
            case "Pro access" -> this::pro;
            case "Backups & data" -> settings::open;
            case "Encrypted cloud backups" -> () -> new RelayCloudBackupScreen(this).open();
            case "Profile links & files" -> this::legacyProfileTools;
            default -> activity::profile;
        };
        page(title, "feature:" + title, action);
    }

    /**
     * Registers the back target, then clears the activity's current selection and marks the page
     * as profile before drawing the titled screen. Callers add their content to activity.body
     * afterwards.
     */
    void page(String title, String returnKey, Runnable goBack) {
        activity.navigation.show(returnKey, goBack, false);
        activity.current = null;
        activity.page = "profile";
        activity.screen(title);
    }

    void info(LinearLayout parent, String text) {
        activity.label(parent, text, 14, activity.muted);
    }

    void searchStyle(EditText field) {
        field.setSingleLine(true);
        field.setTextSize(17);
        field.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        field.setBackground(activity.surface(0xFF1D1D1F, 0xFF1D1D1F, 0xFF1D1D1F, 24));
        field.setMinHeight(activity.dp(48));
    }

    EditText input(LinearLayout parent, String hint, String value) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(value);
        parent.addView(field);
        return field;
    }

    /**
     * Adds the profile screen's feature buttons. The safety-code button shows the code derived
     * from the owner's identityPublicKey. Any missing ownerProfile field throws inside attempt and
     * appears as an error instead of a half-drawn page.
     */
    void profileActions() {
        activity.button(activity.body, "Connections & sharing", () -> openConnections(null));
        activity.button(activity.body, "My safety code", () -> attempt(() -> {
            page("My safety code");
            var profile = activity.ledger().getJSONObject("ownerProfile");
            activity.label(activity.body, ProfileIdentity.safety(
                    PortableCrypto.bytes(profile, "identityPublicKey")), 22,
                    activity.purple);
            info(activity.body, "Ask the other person to compare this code with the one shown for you on their phone. It confirms the profile key, not your legal identity or any balance. Your encrypted backup preserves this key.");
            return null;
        }));
        activity.button(activity.body, "Notes and photo vault", vault::open);
        activity.button(activity.body, "Backups & data", settings::open);
        activity.button(activity.body, "Advanced profile links & files", this::legacyProfileTools);
        var proCard = activity.section("profile-pro", "Pro access", "");
        activity.button(proCard, "View Pro access", this::pro);
    }

    /**
     * The pairing screen is created on first use and then reused. The focused contact is reset on
     * every call, so passing null clears a focus left from an earlier visit.
     */
    void openConnections(String selectedContactID) {
        if (relayPairing == null) relayPairing = new RelayPairingScreen(activity, this);
        relayPairing.focusContactID = selectedContactID;
        relayPairing.open();
    }

    /**
     * Manual profile-snapshot tools. Scanned, pasted and file-loaded text all end in incoming();
     * update files are read with a 401,024-byte cap and decoded in large mode.
     */
    void legacyProfileTools() {
        page("Profile links & files");
        var card = activity.section("profile-connect", "Profile snapshots & update files",
                "Share contact details or review an older update file. Secure phone connections are managed in Connections & sharing.");
        activity.button(card, "Show my QR / profile link", () -> attempt(() -> {
            showProfile();
            return null;
        }));
        activity.button(card, "Scan profile QR", () -> scan(this::incoming));
        EditText manual = input(card, "Paste an DradeZo link", "");
        activity.button(card, "Paste copied link", () -> {
            var clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the first clip item is used, coerced to text, so links copied as URIs or rich
            // text still paste.
            if (clipboard.hasPrimaryClip()) manual.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity));
        });
        activity.button(card, "Preview profile or update", () -> incoming(manual.getText().toString()));
        activity.button(card, "Open received update file", () -> chooseFile(source -> work("Reading update…", () -> read(source, 401024), data -> incoming(new String(data, StandardCharsets.UTF_8), true))));
        info(card, "These links are snapshots shared manually, separate from Connections & sharing. A profile QR alone does not approve a device for private server sharing.");
        activity.button(activity.body, "Back to my profile", activity::profile);
    }

    /**
     * Pro is allowed when the profile's own grant passes or the store billing object reports a
     * grant. If the check itself throws, the method reports the error and returns false without
     * opening the Pro page.
     */
    boolean requirePro() {
        try {
            if (ProAccess.allowed(activity.ledger().getJSONObject("ownerProfile"))) return true;
            if (activity.storeBilling != null && activity.storeBilling.granted()) return true;
        } catch (Exception problem) {
            activity.error("Could not check Pro", problem);
            return false;
        }
        // When Pro is missing, an open vault is locked and the secure window flag updated before
        // the Pro page replaces the screen.
        if (vault.active) { vault.active = false; vault.lock(); activity.updateSecureFlag(); }
        pro();
        activity.toast("This action needs Pro. Your existing records and photos stay accessible.");
        return false;
    }

    /**
     * Draws the Pro access page. The unlock request is computed from the owner profile only after
     * a binding exists.
     */
    void pro() { attempt(() -> {
        JSONObject source = activity.ledger();
        JSONObject local = source.getJSONObject("ownerProfile");
        // The first visit creates the binding and saves the ledger. If saving fails the page is
        // not drawn, because a request built from an unsaved binding would not match the stored
        // profile.
        if (!WireModel.has(local, "apkProBinding")) {
            ProAccess.ensureBinding(local);
            if (!activity.installLedger(source)) return null;
        }
        String request = ProAccess.request(local);
        boolean active = ProAccess.granted(local);
        page("Pro access");
        LinearLayout card = activity.card();
        activity.label(card, active ? "Pro unlocked" : "Free edition", 24, 0xFFFFFFFF);
        info(card, active
                        ? "Permanent APK Pro access for this profile. No subscription."
                        : "Pro adds private vault photos, bills and photo sharing with approved connections, and encrypted cloud backups.");
        info(card, "Unlimited people and entries, repayments, PDFs, local encrypted manual backups, receiving updates and photos, and access to saved photos stay free.");
        // The purchase and redeem controls appear only for the free edition. Both redeem paths
        // reload the ledger, redeem into its ownerProfile, save it, and redraw this page so the
        // unlocked state shows.
        if (!active) {
            info(card, "To buy Pro on our website or receive an approved giveaway, use your unlock request. It contains no contacts, balances or photos.");
            activity.button(card, "View APK Pro pricing & purchase", () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/downloads/"))));
            activity.button(card, "Copy unlock request", () -> {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DradeZo APK unlock request", request));
                activity.toast("Unlock request copied");
            });
            activity.button(card, "Send unlock request", () -> activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, request), "Send unlock request")));
            activity.button(card, "Show unlock request QR", () -> codePage("Pro unlock request", request, null));
            EditText code = input(card, "Paste your APK Pro unlock code", "");
            code.setMaxLines(4);
            code.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            activity.button(card, "Accept code & unlock Pro", () -> attempt(() -> {
                JSONObject next = activity.ledger();
                // ProAccess.redeem is expected to throw on a bad code. attempt then shows the
                // error, and neither the field nor the ledger is changed.
                ProAccess.redeem(next.getJSONObject("ownerProfile"), code.getText().toString());
                if (activity.installLedger(next)) {
                    code.setText(""); pro(); activity.toast("Pro unlocked and saved for this profile");
                }
                return null;
            }));
            info(card, "After pasting, tap Accept code & unlock Pro above.");
            activity.button(card, "Paste copied unlock code", () -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.hasPrimaryClip()) code.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity));
            });
            // A scanned code is verified against this profile's current request and the issuer key
            // before the confirmation dialog opens. An invalid scan reports an error and never
            // asks to redeem.
            activity.button(card, "Scan unlock code QR", () -> scan(scanned -> { try {
                JSONObject current = activity.ledger();
                ProLicense.verify(scanned.trim(), ProAccess.request(current.getJSONObject("ownerProfile")), ProLicense.issuerKey());
                new android.app.AlertDialog.Builder(activity).setTitle("Redeem this Pro unlock?")
                    .setMessage("This code is valid for your profile. No payment will be made.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Redeem", (d, w) -> attempt(() -> {
                        JSONObject next = activity.ledger();
                        ProAccess.redeem(next.getJSONObject("ownerProfile"), scanned);
                        if (activity.installLedger(next)) { pro(); activity.toast("Pro unlocked"); }
                        return null;
                    })).show();
            } catch (Exception problem) { activity.error("Could not redeem", problem); } }));
        }
        info(card, "Keep an encrypted backup after unlocking. Restoring that APK backup restores this profile’s Pro access. A fresh profile needs its own code. Apple purchases and codes are separate.");
        return null;
    }); }

    /**
     * Builds the shareable profile card from the owner profile. A blank name is rejected first. A
     * photo adds a small thumbnail and a photoID, and with includePortrait a larger portrait that
     * also raises the version to 2.
     */
    JSONObject profileCard(boolean includePortrait) throws Exception {
        JSONObject profile = activity.ledger().getJSONObject("ownerProfile");
        WireModel.require(!profile.getString("name").isBlank(), "Save your display name in My profile first");
        JSONObject card = WireModel.obj("version", 1, "id", profile.getString("id"), "name",
                profile.getString("name"), "phone", profile.opt("phone"), "usernames",
                profile.opt("usernames"));
        if (WireModel.has(profile, "photo")) {
            byte[] photo = PortableCrypto.bytes(profile, "photo");
            // photoID comes from the first 16 bytes of the SHA-256 digest of the stored photo, so
            // the same photo always yields the same ID.
            String photoID = PortableCrypto.hex(java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(photo), 16), "");
            Bitmap source = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            WireModel.require(source != null, "Could not read your profile picture");
            byte[] avatar = null;
            // Shrink size and quality until the JPEG thumbnail fits in 1100 bytes.
            for (int size : new int[]{64, 48, 32, 24, 16}) {
                Bitmap small = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(small);
                // Fills the square first, so pixels the source does not cover, or covers
                // transparently, come out black in the JPEG.
                canvas.drawColor(0xFF000000);
                // Scaling by the larger ratio makes the image cover the square and crops the
                // overflow evenly. For example, a 200×100 source at size 64 uses scale 0.64, drawn
                // at 128×64 into the rect from -32,0 to 96,64.
                float scale = Math.max((float) size / source.getWidth(), (float) size / source.getHeight());
                float width = source.getWidth() * scale;
                float height = source.getHeight() * scale;
                canvas.drawBitmap(source, null, new android.graphics.RectF((size - width) / 2f, (size - height) / 2f, (size + width) / 2f, (size + height) / 2f), new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
                for (int quality : new int[]{55, 35, 15, 5}) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    small.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    // The first size and quality pair that fits wins. The loop tries at most 5
                    // sizes × 4 qualities = 20 encodings before giving up.
                    if (output.size() <= 1100) { avatar = output.toByteArray(); break; }
                }
                small.recycle();
                if (avatar != null) break;
            }
            source.recycle();
            // If even 16×16 at quality 5 exceeds 1,100 bytes, the card cannot be built and the
            // user is asked for a simpler picture.
            WireModel.require(avatar != null, "Choose a simpler profile picture");
            card.put("thumbnail", PortableCrypto.b64(avatar))
                .put("photoID", photoID);
            if (includePortrait) {
                byte[] portrait = PhotoTools.clean(photo, 512);
                // A portrait over 150,000 bytes is left out. The card then stays at version 1 with
                // only the thumbnail, and no error is raised.
                if (portrait.length <= 150_000)
                    card.put("portrait", PortableCrypto.b64(portrait)).put("version", 2);
            }
        }
        // Signing happens after every field, including thumbnail and portrait, has been put on the
        // card.
        ProfileIdentity.sign(card, profile);
        WireModel.profile(card);
        return card;
    }

    /**
     * Builds both cards on a background thread: cards[0] without a portrait for the QR link,
     * passed 2,500, and cards[1] with a portrait for the shared update file, passed 400,000.
     */
    void showProfile() { work("Preparing profile code…", () -> new JSONObject[]{profileCard(false), profileCard(true)}, cards -> attempt(() -> {
        codePage("Your profile code", WireModel.link("profile", cards[0], 2500),
                () -> attempt(() -> { shareBytes(WireModel.link("profile", cards[1], 400_000).getBytes(java.nio.charset.StandardCharsets.UTF_8), "DradeZo-profile.dradezo", "application/x-dradezo"); return null; }));
        return null;
    })); }

    /**
     * Renders the text as a 900×900 QR bitmap with a 4-module quiet zone and the lowest
     * error-correction level, which leaves the most room for data. Text too long for a QR code
     * makes encode throw.
     */
    android.graphics.Bitmap qr(String text) throws Exception {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
            .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 900, 900, java.util.Map.of(
                com.google.zxing.EncodeHintType.MARGIN, 4,
                com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.L));
        int[] pixels = new int[900 * 900];
        for (int y = 0; y < 900; y++)
            for (int x = 0; x < 900; x++) pixels[y * 900 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return android.graphics.Bitmap.createBitmap(pixels, 900, 900,
            android.graphics.Bitmap.Config.ARGB_8888);
    }

    /**
     * Shows a payload as a QR code with copy, send and optional file-share buttons. In the vault
     * the page is registered under the vault's back target and page name, so leaving returns to
     * the vault instead of the profile.
     */
    void codePage(String title, String payload, Runnable shareFile) {
        if (vault.active) {
            activity.navigation.show("vault-code", vault::open, true);
            activity.page = "vault";
            activity.screen(title);
        } else page(title);
        try {
            android.graphics.Bitmap bitmap = qr(payload);
            android.widget.ImageView image = new android.widget.ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setContentDescription(title);
            activity.body.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(320)));
            activity.button(activity.body, "Share QR image", () -> attempt(() -> {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                shareBytes(output.toByteArray(), "DradeZo-QR.png", "image/png");
                return null;
            }));
        } catch (Exception large) {
            info(activity.body, "This update is too large for one QR. Use the update file or link.");
        }
        activity.button(activity.body, "Copy link / code", () -> {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DradeZo", payload));
            activity.toast("Copied");
        });
        activity.button(activity.body, "Send link / code", () -> {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, payload);
            activity.startActivity(Intent.createChooser(intent, "Send DradeZo code"));
        });
        if (shareFile != null) activity.button(activity.body, "Share update file", shareFile);
        info(activity.body, "Send it yourself through your messenger. Profile and tab codes contain readable data; only vault photo packages are recipient-encrypted.");
    }

    /**
     * Opens the in-app scanner directly. Its result returns under QR_CAMERA with the text in the
     * "qr" extra.
     */
    void scanCamera(Consumer<String> callback) {
        pendingQR = callback;
        activity.startActivityForResult(new Intent(activity, QrScannerActivity.class), QR_CAMERA);
    }

    /**
     * The same callback serves both paths: the camera returns text directly, while a chosen image
     * is decoded later in activityResult.
     */
    void scan(Consumer<String> callback) {
        pendingQR = callback;
        new android.app.AlertDialog.Builder(activity).setTitle("Scan a QR code")
            .setItems(new String[]{"Open camera", "Choose QR image"}, (dialog, choice) -> {
                if (choice == 0) activity.startActivityForResult(new Intent(activity, QrScannerActivity.class), QR_CAMERA);
                else activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), QR_IMAGE);
            })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Decodes a QR code from a picked image. Large images are subsampled while decoding, and the
     * pixels are copied into an int array before the bitmap is recycled. QRCodeReader throws when
     * no code is found, and work() reports that as an error.
     */
    String decodeQR(Uri image) throws Exception {
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(), image), (decoder, info, imageSource) -> {
            int longest = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
            // The ceiling division keeps the longest side near or below 2,400 px. For example,
            // 5,000 px gives (5000 + 2399) / 2400 = 3, so the image decodes at about 1,667 px.
            if (longest > 2400) decoder.setTargetSampleSize((longest + 2399) / 2400);
            // A software allocator is required because getPixels cannot read hardware-backed
            // bitmaps.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return new com.google.zxing.qrcode.QRCodeReader().decode(
            new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(width, height, pixels))),
            java.util.Map.of(com.google.zxing.DecodeHintType.TRY_HARDER, true)).getText();
    }

    void incoming(String text) { incoming(text, false); }

    /**
     * Connection codes starting with "dradezo-connect:" go to the pairing screen, and codes over
     * 2,048 characters are refused. Everything else is decoded with a 400,000 cap for files or
     * 32,000 for pasted text. "profile" opens a profile review. "tab" carries the tab directly,
     * while other kinds carry it under "tab"; the sender profile is validated first, and "invite"
     * marks the review as an invitation.
     */
    void incoming(String text, boolean large) { if (text != null && text.trim().startsWith("dradezo-connect:")) { if (text.trim().length() > 2048) { activity.toast("Connection code is too long. Ask for a new code."); return; } openConnections(null); relayPairing.pastedCode = text.trim(); relayPairing.connectOptions(); return; } attempt(() -> { JSONObject value = WireModel.decode(text, large ? 400_000 : 32_000); String kind = value.getString("kind"); JSONObject payload = value.getJSONObject("value"); if (kind.equals("profile")) { PhotoTools.validateProfile(payload); reviewProfile(payload); } else { JSONObject tabPayload = kind.equals("tab") ? payload : payload.getJSONObject("tab"); PhotoTools.validateProfile(tabPayload.getJSONObject("sender")); reviewTab(payload, kind.equals("invite")); } return null; }); }

    /**
     * Shows a received profile and lets the user approve it as a connection. Receiving your own
     * profile ID throws before anything is drawn past the title. When several contacts share the
     * incoming profileID, the last one becomes existing, and ProfileIdentity.changed compares the
     * incoming key against that contact.
     */
    void reviewProfile(JSONObject incoming) throws Exception {
        page("Review profile");
        WireModel.require(!WireModel.uuid(activity.ledger().getJSONObject("ownerProfile"), "id").equals(WireModel.uuid(incoming, "id")), "That is your own profile");
        showProfileDetails(incoming);
        JSONObject existing = null;
        for (int i = 0; i < activity.model.getJSONArray("contacts").length(); i++) {
            JSONObject candidate = activity.model.getJSONArray("contacts").getJSONObject(i);
            if (incoming.getString("id").equalsIgnoreCase(candidate.optString("profileID"))) existing = candidate;
        }
        boolean changedIdentity = ProfileIdentity.changed(existing, incoming);
        if (WireModel.has(incoming, "identityKey")) {
            info(activity.body, "Safety code: " + ProfileIdentity.safety(PortableCrypto.bytes(incoming, "identityKey")));
            info(activity.body, "Scanning alone does not verify this connection. Compare the code with the person and confirm it in their profile.");
        }
        else info(activity.body, "Older unsigned profile · not verified. They need the updated app to share a safety code.");
        android.widget.CheckBox acceptChange = new android.widget.CheckBox(activity);
        if (changedIdentity) {
            activity.label(activity.body, "Identity key changed", 22, 0xFFFFA326);
            info(activity.body, "Their earlier identity remains unverified until you compare the new safety code. Your saved entries will not change here.");
            acceptChange.setText("I reviewed this identity change and want to reconnect"); activity.body.addView(acceptChange);
        }
        info(activity.body, "Your saved name stays unchanged. This does not change any balances.");
        // ids and names are parallel lists, so the spinner position selects the matching contact
        // id. Position 0 is null, which means automatic, and only contacts not yet linked to a
        // profile are offered.
        java.util.ArrayList<String> ids = new java.util.ArrayList<>(); java.util.ArrayList<String> names = new java.util.ArrayList<>();
        ids.add(null); names.add("Connect / refresh automatically");
        JSONArray contacts = activity.model.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) { JSONObject contact = contacts.getJSONObject(i); if (!WireModel.has(contact, "profileID")) { ids.add(contact.getString("id")); names.add("Link existing: " + contact.getString("name")); } }
        android.widget.Spinner choice = new android.widget.Spinner(activity); choice.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names)); activity.body.addView(choice);
        // The ledger is reloaded and changed, then saved with installLedger, and the new contact
        // opens only if saving succeeds. An identity change counts as accepted only when it
        // occurred and the box was ticked.
        activity.button(activity.body, "Approve connection", () -> attempt(() -> { JSONObject next = activity.ledger(); JSONObject contact = WireModel.connect(next, incoming, ids.get(choice.getSelectedItemPosition()), changedIdentity && acceptChange.isChecked()); if (activity.installLedger(next)) { activity.contact(contact.getString("id")); activity.toast("Profile connected"); } return null; }));
        activity.button(activity.body, "Cancel", activity::profile);
    }

    /**
     * The portrait is shown in preference to the thumbnail. Usernames are listed as service ·
     * username, and missing phone or usernames add nothing.
     */
    void showProfileDetails(JSONObject profile) throws Exception {
        if (WireModel.has(profile, "portrait") || WireModel.has(profile, "thumbnail")) photo(activity.body, PortableCrypto.bytes(profile, WireModel.has(profile, "portrait") ? "portrait" : "thumbnail"), 128);
        activity.label(activity.body, profile.getString("name"), 26, 0xFFFFFFFF);
        if (WireModel.has(profile, "phone")) info(activity.body, profile.getString("phone"));
        JSONArray names = WireModel.array(profile, "usernames");
        for (int i = 0; i < names.length(); i++) { JSONObject value = names.getJSONObject(i); info(activity.body, value.getString("service") + " · " + value.getString("username")); }
    }

    /**
     * Image bytes that BitmapFactory cannot decode are skipped silently, with no placeholder and
     * no error.
     */
    void photo(LinearLayout parent, byte[] data, int height) { android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length); if (bitmap == null) return; android.widget.ImageView image = new android.widget.ImageView(activity); image.setImageBitmap(bitmap); image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); image.setContentDescription("Photo preview"); parent.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(height))); }

    /**
     * Accepts any MIME type. The callback receives the chosen URI unless the picker returns no
     * data.
     */
    void chooseFile(Consumer<Uri> callback) {
        pendingFile = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, FILE);
    }

    /**
     * Allows multiple images. activityResult collects either the clip list or the single URI, and
     * may pass an empty list.
     */
    void choosePhotos(Consumer<java.util.List<Uri>> callback) {
        pendingPhotos = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PHOTOS);
    }

    /**
     * Reads the whole stream in 64 KiB chunks and throws as soon as the total would pass the
     * limit. For example, with limit 401,024, a sixth full chunk would reach 393,216 bytes and
     * pass; a seventh, bringing the total to 458,752, throws. A null stream from the resolver is
     * also reported as an error.
     */
    byte[] read(Uri uri, int limit) throws Exception {
        try (var input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new java.io.IOException("Cannot read this file");
            var output = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new java.io.IOException("File exceeds the supported limit");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Writes the data under cache/exports/<new id>/name and returns a content URI with authority
     * package name plus ".files" and path <id>/name. mkdirs returns false if the folder already
     * exists, so each export needs a fresh id. These folders are what cleanExports removes after a
     * day.
     */
    Uri export(byte[] data, String name) throws Exception {
        java.io.File directory = new java.io.File(activity.getCacheDir(), "exports/" + WireModel.id());
        if (!directory.mkdirs()) throw new java.io.IOException("Cannot create export");
        java.io.File out = new java.io.File(directory, name);
        try (var stream = new java.io.FileOutputStream(out)) { stream.write(data); }
        return new Uri.Builder().scheme("content").authority(activity.getPackageName() + ".files").appendPath(directory.getName()).appendPath(name).build();
    }

    /**
     * The read grant and ClipData on the intent let the chosen receiving app open the content URI.
     */
    void shareBytes(byte[] data, String name, String mime) throws Exception {
        Uri uri = export(data, name);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(name, uri));
        activity.startActivity(Intent.createChooser(intent, "Share " + name));
    }

    /**
     * The bytes wait in fields until the user picks a destination. The write happens in the
     * SAVE_FILE branch of activityResult.
     */
    void saveFile(byte[] data, String name, Runnable completion) {
        exportBytes = data; exportName = name; afterExport = completion;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name);
        activity.startActivityForResult(intent, SAVE_FILE);
    }

    /**
     * Returns false for codes outside FILE to 230 so the caller can handle them elsewhere. 206 and
     * 208 go straight to the vault. 207 is the camera capture started by camera(). Other codes are
     * handled here when their pending state matches, and the rest fall through to the vault.
     */
    boolean activityResult(int request, int result, Intent data) {
        if (request < FILE || request > 230) return false;
        if (request == 206 || request == 208)
            return vault.activityResult(request, result, data);
        if (request == 207) {
            // The file and callback are copied and the fields cleared before the work starts, so a
            // new capture can begin while this one is processed.
            if (result == android.app.Activity.RESULT_OK && captureFile != null && cameraResult != null) {
                java.io.File source = captureFile;
                Consumer<byte[]> callback = cameraResult;
                captureFile = null;
                cameraResult = null;
                work("Preparing photo…", () -> {
                    // The finally block removes the temporary capture and its export folder,
                    // whether cleaning succeeds or throws.
                    try { return PhotoTools.clean(java.nio.file.Files.readAllBytes(source.toPath()), 1600); }
                    finally { source.delete(); source.getParentFile().delete(); }
                }, callback);
                return true;
            }
            // On cancel or failure the empty capture file is deleted and the pending callback
            // dropped. The callback is never called.
            if (captureFile != null) captureFile.delete();
            captureFile = null;
            cameraResult = null;
            return true;
        }
        // This check comes after the camera branch because a capture result carries its photo in
        // captureFile and may return no Intent.
        if (result != android.app.Activity.RESULT_OK || data == null) {
            // Picker cancellation leaves the operation safely unchanged.
            if (request == SAVE_FILE) { exportBytes = null; afterExport = null; }
            return true;
        }
        if (request == FILE && pendingFile != null) {
            // The callback is cleared even when no URI came back, so a stale callback can never
            // fire later.
            Consumer<Uri> callback = pendingFile; pendingFile = null; if (data.getData() == null) return true; callback.accept(data.getData()); return true;
        }
        if (request == QR_CAMERA && pendingQR != null) { Consumer<String> callback = pendingQR; pendingQR = null; String payload = data.getStringExtra("qr"); if (payload == null) return true; callback.accept(payload); return true; }
        // Image decoding runs in the background, and the decoded text is passed to the stored scan
        // callback on the UI thread.
        if (request == QR_IMAGE && pendingQR != null && data.getData() != null) {
            Consumer<String> callback = pendingQR; pendingQR = null;
            work("Reading QR…", () -> decodeQR(data.getData()), callback);
            return true;
        }
        if (request == PHOTOS && pendingPhotos != null) {
            java.util.List<Uri> selected = new java.util.ArrayList<>();
            if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) selected.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) selected.add(data.getData());
            Consumer<java.util.List<Uri>> callback = pendingPhotos; pendingPhotos = null; callback.accept(selected); return true;
        }
        // "wt" opens the destination for writing and truncates it, so an existing document is
        // fully replaced. The completion runs only after a successful write.
        if (request == SAVE_FILE && exportBytes != null && data.getData() != null) {
            byte[] bytes = exportBytes; Runnable completion = afterExport; exportBytes = null; afterExport = null;
            work("Saving file…", () -> { try (var output = activity.getContentResolver().openOutputStream(data.getData(), "wt")) { if (output == null) throw new java.io.IOException("Cannot write file"); output.write(bytes); } return true; }, ignored -> { if (completion != null) completion.run(); activity.toast("File saved"); });
            return true;
        }
        return vault.activityResult(request, result, data);
    }

    /**
     * Captures a photo through the system camera into an export URI. Without the camera permission
     * it stores a retry in cameraPermission and requests the permission instead of opening the
     * camera.
     */
    void camera(Consumer<byte[]> callback) {
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermission = () -> camera(callback);
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 403);
            return;
        }
        attempt(() -> {
            Uri uri = export(new byte[0], "capture.jpg");
            // Rebuilds the local path from the URI path without its leading slash. For example,
            // /<id>/capture.jpg becomes cache/exports/<id>/capture.jpg, the empty file export just
            // created.
            captureFile = new java.io.File(new java.io.File(activity.getCacheDir(), "exports"), uri.getPath().substring(1));
            cameraResult = callback;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Condition camera", uri));
            activity.startActivityForResult(intent, 207);
            return null;
        });
    }

    /**
     * Hands the decoded tab or invitation payload to a TabReview screen.
     */
    void reviewTab(JSONObject preview, boolean invitation) throws Exception {
        new TabReview(this, preview, invitation).show();
    }

    void detail(String contactID) {
        new PersonScreens(this, contactID).detail();
    }

    /**
     * Handles text shared into the app, deep links and shared files. Text shares up to 20,000
     * characters become either a connection code or a vault note. Otherwise the link or stream URI
     * is routed by its scheme or by the file's content.
     */
    void handleIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null && intent.getType().startsWith("text/")) {
            CharSequence shared = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (shared != null) {
                // The text extra is removed once used, so handling the same intent again skips
                // this branch.
                intent.removeExtra(Intent.EXTRA_TEXT);
                if (shared.length() > 20000) {
                    activity.toast("Share a note with up to 20,000 characters");
                } else if (shared.toString().trim().startsWith("dradezo-connect:")) {
                    incoming(shared.toString());
                } else vault.receiveNote(shared.toString());
                return;
            }
        }
        Uri data = intent.getData();
        // ACTION_SEND without a data URI carries the file in EXTRA_STREAM.
        if (data == null && Intent.ACTION_SEND.equals(intent.getAction())) data = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (data == null) return;
        if ("dradezo".equals(data.getScheme()) || "dradezo-connect".equals(data.getScheme())) incoming(data.toString()); else {
            Uri finalData = data;
            work("Opening received file…", () -> read(finalData, 24_000_000), bytes -> { String text = new String(bytes, StandardCharsets.UTF_8).trim(); if (text.startsWith("dradezo://")) incoming(text, true); else if (text.contains("dradezo-vault")) vault.receive(bytes); else activity.error("Unsupported file", new Exception("Choose an DradeZo update or encrypted photo package.")); });
        }
    }
}
