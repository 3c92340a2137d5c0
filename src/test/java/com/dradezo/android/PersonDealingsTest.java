/*
 * Exercises a person's screens through AppDriver, and calls Documents.lines and LedgerDateFilter
 * directly for the statement, receipt and "As of" rules. Tests that link a profile first run
 * secondOwner, which starts a separate app, records that owner's safety code and profile link,
 * then deletes its ledger file. QR results arrive either as a camera result Intent with a "qr"
 * extra or as a chosen PNG made by qrImage. PdfWriterStandIn, PdfReaderStandIn and PdfPageStandIn
 * take over the native PDF calls for the preview tests. The writer records one MediaBox per page,
 * the reader counts those boxes, and each page takes its size from them.
 */
package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A person's dealings, statements and receipts, safety code, editor and profile QR import. */
@RunWith(RobolectricTestRunner.class)
public class PersonDealingsTest {
    /** A second owner's profile link and safety code, from that owner's own "Show my QR / profile link" and "My safety code". */
    static String[] secondOwner(String name) {
        // This driver's ledger is written to the app's files directory, which is why the ledger
        // file is deleted before returning.
        AppDriver other = new AppDriver().start();
        other.press("My profile").type("Your name", name).press("Save profile").press("My safety code");
        String safety = codeOn(other);
        // The link is read from the clipboard after "Copy link / code".
        String link = other.press("My profile").press("Advanced profile links & files").press("Show my QR / profile link").press("Copy link / code").clipboard();
        // The activity is shut down first, then its ledger file is deleted so the driver the test
        // starts next begins without Bob's profile; the assertion requires that the file existed.
        other.controller.pause().stop().destroy();
        assertTrue(new File(other.a.getFilesDir(), "ledger.json").delete());
        return new String[] { link, safety };
    }

    static String codeOn(AppDriver d) {
        // Matches five groups of four uppercase hex digits separated by single spaces; the first
        // match on the screen is returned.
        Matcher m = Pattern.compile("[0-9A-F]{4}( [0-9A-F]{4}){4}").matcher(d.screen());
        assertTrue(d.screen(), m.find());
        return m.group();
    }

    /** Running balance after each entry, search by note or method, and the "As of" date. */
    @Test public void dealingsRunningBalanceSearchAndAsOf() {
        AppDriver d = AppDriver.withPerson("Alice");
        // A 12.50 sale dated ten days ago is followed by a 5 payment left at its default date,
        // which the "As of" check below shows is later than five days ago.
        d.press("Add entry").type("Amount", "12.50").type("Note", "Lunch").press("Date:").pickDay(LocalDate.now().minusDays(10)).press("Save entry");
        d.press("Record payment").type("Amount", "5").press("Save entry");
        // The running balance after each entry: 12.50, then 12.50 − 5 = 7.50.
        assertTrue(d.screen(), d.shows("After entry: Owed to me · A$12.50") && d.shows("After entry: Owed to me · A$7.50"));
        // The search matches the payment's method regardless of case, so the Lunch sale is hidden.
        d.type("Find an item", "CASH");
        assertFalse(d.screen(), d.shows("Lunch"));
        assertTrue(d.screen(), d.shows("Payment received · A$5.00"));
        // "lunch" matches the note "Lunch", and the payment is hidden.
        d.type("Find an item", "lunch");
        assertFalse(d.screen(), d.shows("Payment received"));
        // With the cutoff five days ago only the sale from ten days ago counts, so the balance is
        // 12.50 and the payment is hidden.
        d.press("As of").pickDay(LocalDate.now().minusDays(5));
        assertTrue(d.screen(), d.shows("Viewing a selected date") && d.shows("Owed to me · A$12.50"));
        assertFalse(d.screen(), d.shows("Payment received"));
        // Returning to today restores 7.50 and removes the historical-date banner.
        d.press("Show today’s balance & payments");
        assertTrue(d.screen(), d.shows("Owed to me · A$7.50") && !d.shows("Viewing a selected date"));
    }

    /** "Preview statement" renders the PDF's pages; "Share PDF" hands other apps a Uri the ShareProvider serves. */
    @Test @Config(shadows = { PdfWriterStandIn.class, PdfReaderStandIn.class, PdfPageStandIn.class })
    public void statementPreviewAndShare() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        // Eight small entries fill more than one statement page; the preview reports two pages.
        for (int i = 0; i < 8; i++) d.press("Add entry").type("Amount", "1").type("Note", "Item " + i).press("Save entry");
        d.press("Open person profile").press("Preview statement");
        assertTrue(d.screen(), d.shows("Page 1 of 2"));
        d.press("Next page");
        assertTrue(d.screen(), d.shows("Page 2 of 2") && d.shows("Previous page"));
        d.press("Share PDF");
        // The shared Uri must come from the app's own files authority and carry the PDF type.
        Uri pdf = d.shared();
        assertEquals("com.dradezo.android.files", pdf.getAuthority());
        assertEquals("application/pdf", d.a.getContentResolver().getType(pdf));
    }

    /** A payment's "Receipt" opens a one-page receipt preview. */
    @Test @Config(shadows = { PdfWriterStandIn.class, PdfReaderStandIn.class, PdfPageStandIn.class })
    public void paymentReceipt() {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Record payment").type("Amount", "5").press("Save entry");
        d.press("Receipt");
        assertTrue(d.screen(), d.shows("Preview PDF") && d.shows("Page 1 of 1") && d.shows("Share PDF"));
    }

    /** The statement's rules: running balance, removed rows left out of it, and receipts only for this person's live payments. */
    @Test public void statementAndReceiptLines() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Add entry").type("Amount", "10").type("Note", "Tea").press("Save entry");
        d.press("Add entry").type("Amount", "4").type("Note", "Cake").press("Save entry");
        // Edit opens the Cake entry, the latest one, and removes it, so it stays listed but is
        // voided.
        d.press("✎ Edit").press("Remove entry");
        d.press("Record payment").type("Amount", "3").press("Save entry");
        JSONObject ledger = d.a.ledger();
        // Relies on rows listing a sale at index 0, the payment at index 2 and the other
        // non-payment entry at index 1.
        String alice = d.a.current, sale = d.a.rows.get(0).id(), paid = d.a.rows.get(2).id();
        String text = String.join("\n", Documents.lines(ledger, alice, null, FeatureScreens.endToday()));
        // The removed Cake row is printed but left out of the total, so the running balance stays
        // at 10.00 from Tea alone.
        assertTrue(text, text.contains("Cake\nREMOVED · excluded from balance\nCorrected entry · latest details shown\nRunning balance: AUD 10.00"));
        // The closing balance is 10 − 3 = 7.00.
        assertTrue(text, text.contains("Balance as of ") && text.endsWith("No DradeZo account is needed to read this PDF.") && text.contains(": AUD 7.00"));
        // Passing a payment id turns the output into a receipt for that payment alone, with no
        // balance line.
        String receipt = String.join("\n", Documents.lines(ledger, alice, paid, FeatureScreens.endToday()));
        // The receipt reference is the first eight characters of the payment id.
        assertTrue(receipt, receipt.startsWith("PAYMENT RECEIPT\nAlice") && receipt.contains("Manually recorded: Cash · Ref " + paid.substring(0, 8)) && !receipt.contains("Balance as of"));
        // Both a sale id and the other non-payment id are refused with the same message.
        for (String[] bad : new String[][] { { alice, sale }, { alice, d.a.rows.get(1).id() } })
            assertEquals("This payment does not belong to this person or date",
                    assertThrows(IllegalArgumentException.class, () -> Documents.lines(ledger, bad[0], bad[1], FeatureScreens.endToday())).getMessage());
        // A cutoff 86,400,000 ms (one day) earlier falls before the payment, so its receipt is
        // refused too.
        assertThrows(IllegalArgumentException.class, () -> Documents.lines(ledger, alice, paid, ExchangeCodec.swiftSeconds(System.currentTimeMillis() - 86_400_000L)));
    }

    /** A person connected through their signed profile shows a safety code equal to that owner's own. */
    @Test public void checkSafetyCode() {
        String[] bob = secondOwner("Bob");
        AppDriver d = AppDriver.withPerson("Bobby");
        d.press("Open person profile").press("Import their profile QR").pressItem("Open camera");
        // The QR camera's result is delivered directly, with Bob's link in the "qr" extra.
        d.a.onActivityResult(FeatureScreens.QR_CAMERA, Activity.RESULT_OK, new Intent().putExtra("qr", bob[0]));
        d.settle();
        // Accepts the dialog offering to connect Bob's profile.
        d.answer(AlertDialog.BUTTON_POSITIVE);
        d.press("Check safety code");
        // The code shown here for Bob must equal the one Bob's own app showed.
        assertEquals(bob[1], codeOn(d));
        d.press("Confirm matching safety code");
        // Confirming before "We compared the code" is pressed is refused with a dialog.
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Compare the code with the person first"));
        d.answer(AlertDialog.BUTTON_POSITIVE).press("We compared the code");
        d.press("Confirm matching safety code");
        assertEquals("Safety code confirmed", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("Safety code confirmed"));
    }

    /** Their profile QR read from a chosen image links the person; their saved name stays. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void importProfileQrFromImage() throws Exception {
        String[] bob = secondOwner("Bob");
        AppDriver d = AppDriver.withPerson("Bobby");
        Uri image = qrImage(bob[0]);
        d.press("Open person profile").press("Import their profile QR").pressItem("Choose QR image").picked(Intent.ACTION_OPEN_DOCUMENT, image);
        // Reading the QR from the picked image leads to the same connect dialog as the camera
        // path.
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Connect Bob?"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        JSONObject person = d.a.ledger().getJSONArray("contacts").getJSONObject(0);
        // The name given on this phone stays, and the profile's own name is stored separately as
        // profileName.
        assertEquals("Bobby", person.getString("name"));
        assertEquals("Bob", person.getString("profileName"));
        assertTrue(d.screen(), d.shows("Profile safety code not yet compared") && d.shows("Edit saved name") && !d.shows("Import their profile QR"));
    }

    static Uri qrImage(String text) throws Exception {
        // Each set cell of the 600×600 matrix becomes an opaque black pixel and every other cell
        // white, so the PNG is a plain, readable QR image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 600; y++) for (int x = 0; x < 600; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // The file name is fixed, so a second call in one test overwrites the first image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(file);
    }

    /** A code of another kind, such as a shared update, is refused and nothing is linked. */
    @Test public void importRefusesUpdateCode() throws Exception {
        AppDriver d = AppDriver.withPerson("Bobby");
        d.press("Open person profile").press("Import their profile QR").pressItem("Open camera");
        // A shared update addressed to this owner is a valid code, but of the wrong kind for this
        // import.
        d.a.onActivityResult(FeatureScreens.QR_CAMERA, Activity.RESULT_OK, new Intent().putExtra("qr", PersonSettingsTest.update(PersonSettingsTest.me(d), "AUD", 900)));
        d.settle();
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Scan their profile code"));
        // No profileID is written, so the person stays unlinked.
        assertFalse(d.a.ledger().getJSONArray("contacts").getJSONObject(0).has("profileID"));
    }

    /** The person's name, phone, chat username and photo are saved from "Edit profile". */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void editPersonProfile() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Open person profile").press("Edit profile").type("Name on your phone", "Alice Smith").type("Phone", "0400 111 222");
        d.press("+ Add chat username").type("Chat service", "Signal").type("Username", "alice");
        d.press("Choose profile photo").picked(Intent.ACTION_OPEN_DOCUMENT, photo());
        // The typed name is still in the first field after returning from the photo picker.
        assertEquals("Alice Smith", d.fields().get(0).getText().toString());
        d.press("Save");
        JSONObject person = d.a.ledger().getJSONArray("contacts").getJSONObject(0);
        assertEquals("0400 111 222", person.getString("phone"));
        assertEquals("alice", person.getJSONArray("usernames").getJSONObject(0).getString("username"));
        assertTrue(person.has("profilePhoto"));
        assertTrue(d.screen(), d.shows("Alice Smith") && d.shows("Signal · alice") && d.shows("Person profile"));
    }

    static Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The picture is a single opaque colour; the checks only need some photo to be stored.
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(file);
    }

    /** A blank name and a half-filled chat username are refused and nothing changes. */
    @Test public void editRefusesBlankNameAndHalfUsername() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Open person profile").press("Edit profile").type("Name on your phone", "  ").press("Save");
        // A name made only of spaces counts as blank.
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Enter a name up to 80 characters"));
        // "Al" is a valid name, so the next refusal comes from the chat service that has no
        // username.
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Name on your phone", "Al").press("+ Add chat username").type("Chat service", "Signal").press("Save");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Invalid chat username"));
        // The stored name is unchanged, so neither refused save wrote anything.
        assertEquals("Alice", d.a.ledger().getJSONArray("contacts").getJSONObject(0).getString("name"));
    }

    // ---- LedgerDateFilter -------------------------------------------------------------------

    /** The "As of" cutoff is the last millisecond of the chosen day in the clock's zone; today follows the clock. */
    @Test public void dateFilterCutoff() {
        // In March 2024 Sydney is on daylight time, UTC+11.
        ZoneId zone = ZoneId.of("Australia/Sydney");
        // 02:00 UTC is 13:00 on 10 March in Sydney, so the clock's "today" is 10 March.
        Clock clock = Clock.fixed(Instant.parse("2024-03-10T02:00:00Z"), zone);
        LedgerDateFilter filter = new LedgerDateFilter();
        filter.select(2024, 3, 1, clock);
        assertTrue(filter.isHistorical(clock));
        // The end of 1 March in Sydney is midnight starting 2 March, which is 1 March 13:00 UTC;
        // the expected cutoff is one millisecond earlier.
        long end = Instant.parse("2024-03-01T13:00:00Z").toEpochMilli() - 1;
        // A delta of 0 means the converted value must match exactly.
        assertEquals(ExchangeCodec.swiftSeconds(end), filter.cutoff(clock), 0);
        // The same selection is not historical when the clock itself reads 1 March in Sydney.
        assertFalse(filter.isHistorical(Clock.fixed(Instant.parse("2024-03-01T02:00:00Z"), zone)));
        // Selecting the clock's own day is not historical.
        filter.select(2024, 3, 10, clock);
        assertFalse(filter.isHistorical(clock));
        // With today selected, the cutoff follows the clock: a clock on 11 March gives the end of
        // 11 March, not of 10 March.
        assertEquals(ExchangeCodec.swiftSeconds(Instant.parse("2024-03-11T13:00:00Z").toEpochMilli() - 1),
                filter.cutoff(Clock.fixed(Instant.parse("2024-03-11T02:00:00Z"), zone)), 0);
    }

    // ---- Stand-ins --------------------------------------------------------------------------

    /**
     * A stand-in for the device's native PDF writer (Skia's PDF backend), which Robolectric lacks:
     * PdfDocument's own Java code runs; its pages are written as a PDF skeleton, one MediaBox a page
     * (what is drawn is not kept).
     */
    @Implements(PdfDocument.class)
    public static class PdfWriterStandIn {
        /**
         * The real PdfDocument, whose page list supplies the sizes written out below.
         */
        @RealObject PdfDocument real;
        /**
         * Returns a fixed nonzero handle; no native document is created.
         */
        @Implementation protected long nativeCreateDocument() { return 1; }
        /**
         * Static, so the count runs on across every document and test in the JVM; it only has to
         * give each page a new handle.
         */
        static long pages;
        /**
         * The pre-increment makes the first handle 1, never 0.
         */
        @Implementation protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) { return ++pages; }
        @Implementation protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Only the header, one MediaBox line per page and the end marker are written; anything
            // drawn on the pages is dropped.
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (PdfDocument.PageInfo page : real.getPages())
                pdf.append("<< /Type /Page /MediaBox [0 0 ").append(page.getPageWidth()).append(' ').append(page.getPageHeight()).append("] >>\n");
            out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** A stand-in for the device's PDF reader (pdfium): reads the pages of the skeleton above; pages render blank. */
    @Implements(PdfRenderer.class)
    public static class PdfReaderStandIn {
        @RealObject PdfRenderer real;
        final List<int[]> sizes = new ArrayList<>();
        /**
         * Reads the whole file as ASCII, refuses anything without the PDF header, and records each
         * MediaBox width and height in file order.
         */
        @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.US_ASCII);
            if (!pdf.startsWith("%PDF-")) throw new IOException("Not a PDF");
            Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(pdf);
            while (box.find()) sizes.add(new int[] { Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)) });
        }
        /**
         * The page count is the number of MediaBox lines, so a document from PdfWriterStandIn
         * reads back with its own page count.
         */
        @Implementation protected int getPageCount() { return sizes.size(); }
        @Implementation protected PdfRenderer.Page openPage(int index) {
            // Calls Page's hidden constructor by reflection, so PdfPageStandIn's constructor runs
            // with this renderer and index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }
        /**
         * Nothing is held open, so there is nothing to release.
         */
        @Implementation protected void close() {}
    }

    /**
     * Each page takes its size from the MediaBoxes its renderer recorded, so the preview sees the
     * page dimensions that were written.
     */
    @Implements(PdfRenderer.Page.class)
    public static class PdfPageStandIn {
        int[] size;
        /**
         * Shadow.extract fetches the PdfReaderStandIn attached to this renderer; an index past the
         * recorded pages throws from the list lookup.
         */
        @Implementation protected void __constructor__(PdfRenderer renderer, int index) { size = ((PdfReaderStandIn) Shadow.extract(renderer)).sizes.get(index); }
        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }
        /**
         * Leaves the bitmap as it was, so preview pages render blank.
         */
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {}
        @Implementation protected void close() {}
    }
}
