/*
 * Robolectric tests that drive the app through AppDriver by pressing labelled views and typing
 * into fields, then check toasts, dialogs, the number of photo previews on screen and the
 * "borrowings" array of the saved ledger. shoot and permit stand in for the system camera and
 * permission dialog, and they pop queued activity starts, so each must follow the press that makes
 * its request. borrow adds a whole borrowing from the Borrowed tab, so calls to it can be chained.
 * The photo tests use native graphics mode so that bitmaps are encoded to real image bytes.
 */
package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Borrowed items: the list and its filters, adding with condition photos, and returns. */
@RunWith(RobolectricTestRunner.class)
public class BorrowedTest {
    /** Answers the camera request as the system camera would: JPEG bytes written to its output Uri. */
    static void shoot(AppDriver d, int result) throws Exception {
        // Takes the oldest queued start-for-result, so the camera intent must be next in the
        // queue; permit has already removed the permission dialog's entry.
        ShadowActivity.IntentForResult started = shadowOf(d.a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // On RESULT_OK a 64×48 solid blue JPEG is written to the Uri the app supplied, so the
        // app's read of that file succeeds; on a cancel nothing is written.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (result == Activity.RESULT_OK) try (OutputStream out = d.a.getContentResolver().openOutputStream(output, "w")) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, so the app can only find the picture through its own
        // output Uri; settle then lets the redraw finish.
        d.a.onActivityResult(started.requestCode, result, null);
        d.settle();
    }

    /**
     * Answers the app's camera permission request as the system dialog would. Called directly, it
     * leaves Activity's one-request-at-a-time flag set, so use it once an activity.
     */
    static void permit(AppDriver d, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(d.a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The permission request is also queued as a started activity in the shadow; popping it
        // here keeps shoot's next lookup on the camera intent.
        shadowOf(d.a).getNextStartedActivityForResult(); // the system's permission dialog
        // Granting on the application shadow before delivering the result means a later press in
        // the same test passes the permission check.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        d.a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        d.settle();
    }

    /**
     * Returns the driver on whatever screen Save leads to, so a following press acts on the item
     * just saved.
     */
    static AppDriver borrow(AppDriver d, String item, String lender) {
        return d.press("Borrowed").press("+ Add borrowing").type("Item", item).type("Borrowed from", lender).press("Save");
    }

    /**
     * Reads the ledger in stored order; each test that uses index 0 has saved exactly one
     * borrowing.
     */
    static JSONObject item(AppDriver d, int index) throws Exception { return d.a.ledger().getJSONArray("borrowings").getJSONObject(index); }

    /**
     * String.valueOf turns a missing description into "null", so views without one are skipped
     * instead of throwing.
     */
    static long previews(AppDriver d) { return d.views().stream().filter(v -> "Photo preview".equals(String.valueOf(v.getContentDescription()))).count(); }

    /** The list shows what is still with me or what went back, and the search narrows it. */
    @Test public void listFiltersAndSearch() throws Exception {
        // "Mark returned" after this chain acts on the screen the last Save left, which is
        // Ladder's; the filter checks below show that Ladder is the one returned.
        AppDriver d = borrow(borrow(new AppDriver().start(), "Drill", "Sam"), "Ladder", "Kim");
        d.press("Mark returned").press("Save");
        assertEquals("Return saved", ShadowToast.getTextOfLatestToast());
        d.press("Borrowed");
        assertTrue(d.screen(), d.shows("Drill") && !d.shows("Ladder"));
        d.press("Returned");
        assertTrue(d.screen(), d.shows("Ladder") && !d.shows("Drill"));
        borrow(d.press("With me"), "Tent", "Sam").press("Borrowed");
        // "SAM" matches the lender regardless of case, so both of Sam's items, Drill and Tent, are
        // listed.
        d.type("Find an item", "SAM");
        assertTrue(d.screen(), d.shows("Drill") && d.shows("Tent"));
        // The item name narrows the list to one row, so the "Open item" press below reaches Tent.
        d.type("Find an item", "tent");
        assertTrue(d.screen(), d.shows("Tent") && !d.shows("Drill"));
        d.press("Open item");
        assertTrue(d.screen(), d.shows("Borrowed from Sam"));
    }

    /** Condition photos chosen (PNG and JPEG at once) and one from the camera are kept with the item. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void addBorrowingWithChosenAndCameraPhotos() throws Exception {
        AppDriver d = new AppDriver().start();
        // Fields are typed before any photo is added; the check after the photos confirms each
        // redraw kept the typed text.
        d.press("Borrowed").press("+ Add borrowing").type("Item", "Camera bag").type("Borrowed from", "Lee").type("Condition when received", "Scuffed corner");
        // One pick returns two documents, PNG and JPEG; with the camera shot that makes three
        // previews.
        d.press("Choose condition photos").picked(Intent.ACTION_OPEN_DOCUMENT, d.picture("a.png"), d.picture("b.jpg"));
        d.press("Take condition photo");
        permit(d, true);
        shoot(d, Activity.RESULT_OK);
        assertEquals(3, previews(d));
        assertEquals("Typed text survives the redraws", "Camera bag", d.fields().get(0).getText().toString());
        d.press("Save");
        assertEquals("Borrowing saved", ShadowToast.getTextOfLatestToast());
        JSONObject saved = item(d, 0);
        assertEquals("Scuffed corner", saved.getString("condition"));
        assertEquals(3, saved.getJSONArray("photos").length());
        // Three previews are still shown after saving, on the saved item's screen.
        assertEquals(3, previews(d));
        File[] exports = new File(d.a.getCacheDir(), "exports").listFiles();
        // Passes whether the exports directory was never created or is left empty.
        assertTrue("the capture file is removed", exports == null || exports.length == 0);
    }

    /** Marking an item returned records the return condition and photos beside the originals. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void markReturnedWithPhotos() throws Exception {
        AppDriver d = new AppDriver().start();
        d.press("Borrowed").press("+ Add borrowing").type("Item", "Tent").type("Borrowed from", "Kim").press("Choose condition photos").picked(Intent.ACTION_OPEN_DOCUMENT, d.picture("before.png"));
        // The return form has its own photo picker; its picture goes to returnPhotos, so each list
        // ends up with one and two previews show.
        d.press("Save").press("Mark returned").type("Condition on return", "Pole bent").press("Choose condition photos").picked(Intent.ACTION_OPEN_DOCUMENT, d.picture("after.jpg"));
        d.press("Save");
        assertEquals("Return saved", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("Condition on return") && d.shows("Pole bent") && d.shows("Review return photos"));
        assertEquals(2, previews(d));
        JSONObject saved = item(d, 0);
        assertTrue(saved.has("returnedOn"));
        assertEquals(1, saved.getJSONArray("photos").length());
        assertEquals(1, saved.getJSONArray("returnPhotos").length());
    }

    /** Save refuses a blank item or lender and over-long notes; Cancel keeps the ledger unchanged. */
    @Test public void formRefusalsAndCancel() throws Exception {
        AppDriver d = new AppDriver().start();
        d.press("Borrowed").press("+ Add borrowing").type("Item", "  ").type("Borrowed from", "Kim").press("Save");
        // split("\n")[1] checks the message's second line; a message of one line makes this fail
        // with an index error.
        assertEquals("Enter an item and lender", d.dialogMessage().split("\n")[1]);
        // With the item now filled in, the only fault left is the notes at 1,001 characters, one
        // over the quoted limit.
        d.answer(android.app.AlertDialog.BUTTON_POSITIVE).type("Item", "Saw").type("Condition when received", "x".repeat(1001)).press("Save");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Use 1,000 characters or fewer for condition notes"));
        d.answer(android.app.AlertDialog.BUTTON_POSITIVE).press("Cancel");
        assertEquals(0, d.a.ledger().getJSONArray("borrowings").length());
        // Cancel on the return form must leave neither returnedOn nor returnCondition on the item.
        borrow(d, "Saw", "Kim").press("Mark returned").type("Condition on return", "Fine").press("Cancel");
        assertFalse(item(d, 0).has("returnedOn"));
        assertFalse(item(d, 0).has("returnCondition"));
    }

    /** At most six photos a record; a cancelled camera or an unreadable pick adds nothing. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void photoLimitsAndFailures() throws Exception {
        AppDriver d = new AppDriver().start();
        d.press("Borrowed").press("+ Add borrowing").type("Item", "Bike").type("Borrowed from", "Jo").press("Choose condition photos");
        Uri[] seven = new Uri[7];
        for (int i = 0; i < 7; i++) seven[i] = d.picture("p" + i + ".png");
        // Seven picked at once are over the limit of six, so the whole pick is refused: zero
        // previews, not six.
        d.picked(Intent.ACTION_OPEN_DOCUMENT, seven);
        assertEquals("Up to six photos per condition record", ShadowToast.getTextOfLatestToast());
        assertEquals(0, previews(d));
        File text = new File(d.a.getCacheDir(), "not-a-photo.png");
        // A .png name with text content; decoding it fails, an error dialog appears and no preview
        // is added.
        java.nio.file.Files.writeString(text.toPath(), "hello");
        d.press("Choose condition photos").picked(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(text));
        assertTrue(d.dialogMessage(), d.dialogMessage().startsWith("Could not complete"));
        d.answer(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, previews(d));
        d.press("Take condition photo");
        permit(d, false);
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        // After a denial no camera intent is queued.
        assertNull(shadowOf(d.a).getNextStartedActivityForResult());
        // Granted directly because permit, per its comment, is used only once per activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        d.press("Take condition photo");
        shoot(d, Activity.RESULT_CANCELED);
        assertEquals(0, previews(d));
        // A cancelled capture also clears the pending capture file.
        assertNull(d.a.features.captureFile);
        // Exactly six (p0 to p5) fit the limit, which fills the record.
        d.press("Choose condition photos").picked(Intent.ACTION_OPEN_DOCUMENT, java.util.Arrays.copyOf(seven, 6));
        assertEquals(6, previews(d));
        d.press("Take condition photo");
        // At six photos the camera press is refused with a toast.
        assertEquals("Up to six photos", ShadowToast.getTextOfLatestToast());
        d.press("Save");
        assertEquals(6, item(d, 0).getJSONArray("photos").length());
    }
}
