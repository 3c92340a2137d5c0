package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The vault's "Private notepad": notes written, edited, deleted, shared in, and kept through locks and a credential change. */
@RunWith(RobolectricTestRunner.class)
public class PrivateNotesTest {
    /** A note is added and listed by its first line, edited, and deleted; a blank note is refused. */
    @Test public void addEditListDelete() {
        AppDriver d = VaultTest.vault("123456");
        d.press("Private notepad").press("+ New note").type("Private note", "  ").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Write a note of up to 20,000 characters"));
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Private note", "Gate code 4411\nback door").press("Save");
        assertTrue(d.screen(), d.shows("Gate code 4411") && !d.shows("back door"));
        d.press("Open note").type("Private note", "Gate code 9922").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("Gate code 9922") && !d.shows("Gate code 4411"));
        d.press("Open note").answer(AlertDialog.BUTTON_NEUTRAL).answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("Notes written here are encrypted"));
    }

    /** Text shared into the app while the vault is open lands at once as a new note. */
    @Test public void sharedTextBecomesNote() {
        AppDriver d = VaultTest.vault("123456");
        d.controller.newIntent(AppDriver.sharedText("Bin night Tuesday")); d.settle();
        d.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("Bin night Tuesday"));
    }

    /** Notes read back after "Lock vault", an unlock, "Change vault code or password" and a restart. */
    @Test public void notesSurviveLockAndCredentialChange() {
        AppDriver d = VaultTest.vault("123456");
        d.press("Private notepad").press("+ New note").type("Private note", "Locker 12").answer(AlertDialog.BUTTON_POSITIVE);
        d.press("Back to vault").press("Lock vault");
        VaultTest.unlock(d, "123456");
        d.press("Change vault code or password").type("New separate", "7654321").type("Confirm new", "7654321").answer(AlertDialog.BUTTON_POSITIVE);
        d.restart();
        d.press("My profile").press("Notes and photo vault");
        VaultTest.unlock(d, "7654321");
        d.press("Private notepad");
        assertTrue(d.screen(), d.shows("Locker 12"));
    }
}
