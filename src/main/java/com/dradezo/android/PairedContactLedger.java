/*
 * Makes changes to a copy of a ledger JSON object for a paired contact: it either selects or
 * creates the person, or appends a single bill. Each step checks its inputs with
 * `WireModel.require` and passes the copy to `WireModel.ledger` before returning it.
 */
package com.dradezo.android;

import org.json.JSONObject;

final class PairedContactLedger {
    /**
     * Holds the ledger the caller should continue with, the chosen person's ID, and whether that
     * person was just created.
     */
    record Selection(JSONObject ledger, String contactID, boolean created) {}

    /** Reuses an existing person, or creates a new one whose name is unique in the ledger. */
    static Selection person(JSONObject source, String existingID, String createName) throws Exception {
        var ledger = WireModel.copy(source); var contacts = ledger.getJSONArray("contacts");
        if (existingID != null) { WireModel.require(WireModel.find(contacts, existingID) != null, "That person no longer exists. Choose again."); return new Selection(ledger, existingID, false); }
        // Trims the name and collapses whitespace runs, so "  Dave   Smith " becomes "Dave Smith"
        // before the length check and the comparison.
        var name = createName == null ? "" : createName.trim().replaceAll("\\s+", " ");
        WireModel.require(!name.isBlank() && name.length() <= 80, "Enter a person’s name up to 80 characters.");
        // Names are compared through `NotesImport.key` on both sides, so names that differ only in
        // whatever `key` ignores still count as taken.
        for (int index = 0; index < contacts.length(); index++) WireModel.require(!NotesImport.key(contacts.getJSONObject(index).getString("name")).equals(NotesImport.key(name)), "That name already exists. Choose the existing person, or use a different name.");
        var contact = WireModel.obj("id", WireModel.id(), "name", name); contacts.put(contact); WireModel.ledger(ledger); return new Selection(ledger, contact.getString("id"), true);
    }

    /** Adds one sale or purchase bill for an existing person, rejecting an entry ID that is already saved. */
    static JSONObject bill(JSONObject source, String contactID, String entryID, String amount, String note, double date, boolean customerBill) throws Exception {
        var ledger = WireModel.copy(source); WireModel.require(WireModel.find(ledger.getJSONArray("contacts"), contactID) != null, "That person no longer exists. Nothing saved.");
        // Checking the entry ID makes a repeated save of the same bill fail instead of adding a
        // second copy.
        WireModel.require(WireModel.find(ledger.getJSONArray("entries"), entryID) == null, "This bill was already saved."); var normalizedNote = note == null ? "" : note.trim();
        // A date up to one second after `WireModel.now()` passes; non-finite values such as NaN
        // are rejected.
        WireModel.require(!normalizedNote.isEmpty() && normalizedNote.length() <= 240, "Add a description up to 240 characters."); WireModel.require(Double.isFinite(date) && date <= WireModel.now() + 1, "Choose today or an earlier date.");
        // `customerBill` true records a sale, false a purchase. The amount text is converted by
        // `LedgerCore.parse`.
        var entry = WireModel.obj("id", entryID, "contactID", contactID, "date", date, "kind", customerBill ? "sale" : "purchase", "cents", LedgerCore.parse(amount), "note", normalizedNote);
        ledger.getJSONArray("entries").put(entry); WireModel.ledger(ledger); return ledger;
    }
}
