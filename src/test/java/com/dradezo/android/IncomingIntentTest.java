package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the app does with the intent it was opened by or handed later. */
@RunWith(RobolectricTestRunner.class)
public class IncomingIntentTest {
    static Intent file(AppDriver d, String name, String body) throws Exception {
        File f = new File(d.a.getCacheDir(), name);
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
    }

    /** Shared text waits while a vault is made, then opens as a new private note and is saved. */
    @Test public void sharedTextBecomesPrivateNote() throws Exception {
        AppDriver d = new AppDriver().start(AppDriver.sharedText("Gate code 4412"));
        d.type("Password (12", "20240611").type("Confirm vault", "20240611").press("Create private vault");
        d.waitFor("note editor", () -> d.dialogMessage().contains("New private note"));
        assertTrue(d.screen(), d.shows("[Gate code 4412]"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Gate code 4412", PrivateNotes.read(d.a.vaultEnvelope, d.a.features.vault.key).getJSONObject(0).getString("text"));
    }

    /** Text over 20,000 characters is refused; a connection code goes to "Connect another phone". */
    @Test public void sharedTextLimitAndConnectionCode() throws Exception {
        AppDriver d = new AppDriver().start(AppDriver.sharedText("x".repeat(20001)));
        assertEquals("Share a note with up to 20,000 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(d.shows("Create private vault"));
        d.controller.newIntent(AppDriver.sharedText("dradezo-connect:ABCD1234")); d.settle();
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Connect another phone"));
        assertTrue(d.fields().stream().map(EditText::getText).anyMatch(t -> t.toString().equals("dradezo-connect:ABCD1234")));
    }

    /** A dradezo: profile link opens the profile review and connects Bob. */
    @Test public void profileLinkOpensReview() throws Exception {
        String link = WireModel.link("profile", PersonSettingsTest.bob(), 2500);
        AppDriver d = new AppDriver().start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(d.screen(), d.shows("Review profile") && d.shows("Bob"));
        d.press("Approve connection");
        assertEquals("Profile connected", ShadowToast.getTextOfLatestToast());
        assertTrue(d.a.ledger().getJSONArray("contacts").getJSONObject(0).has("profileID"));
    }

    /** An opened update file goes to its review; any other file is refused as unsupported. */
    @Test public void openedFiles() throws Exception {
        AppDriver d = new AppDriver().start();
        d.controller.newIntent(file(d, "a.dradezo", PersonSettingsTest.update(PersonSettingsTest.me(d), "AUD", 900))); d.settle();
        assertTrue(d.screen(), d.shows("Review shared update") && d.shows("After: I owe · A$9.00"));
        d.controller.newIntent(file(d, "b.txt", "hello")); d.settle();
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Unsupported file"));
    }
}
