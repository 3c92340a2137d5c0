/*
 * Turns an older flat state object into a ledger built on WireModel.blank(), copying the owner
 * profile, contacts, entries and borrowings across with renamed fields. Each old entry goes
 * through convertRow, and any history rows whose "previous" id matches it are linked into a
 * "changes" chain with a final revisionID. The result then passes through WireModel.normalizeIDs
 * and WireModel.ledger before it is returned.
 */
package com.dradezo.android;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StateMigration {
    public static JSONObject migrate(JSONObject state) throws Exception {
        JSONObject ledger = WireModel.blank();
        ledger.getJSONObject("ownerProfile").put("name", state.optString("ownerName", "")).put("phone", state.optString("ownerPhone", "")).put("usernames", WireModel.array(state, "ownerUsernames"));
        // The photo key is written only for a non-empty old photo, so an empty string leaves it
        // out.
        if (!state.optString("ownerPhoto", "").isEmpty()) ledger.getJSONObject("ownerProfile").put("photo", state.getString("ownerPhoto"));
        // Unlike history and borrowings, which go through WireModel.array, "contacts" and
        // "entries" are read with getJSONArray, which throws when the key is absent.
        JSONArray contacts = ledger.getJSONArray("contacts"); for (int i = 0; i < state.getJSONArray("contacts").length(); i++) {
            JSONObject contact = WireModel.obj("id", state.getJSONArray("contacts").getJSONObject(i).getString("id"), "name", state.getJSONArray("contacts").getJSONObject(i).getString("name"));
            // The old state held only a flag, so an archived contact is stamped with the migration
            // time.
            if (state.getJSONArray("contacts").getJSONObject(i).optBoolean("archived")) contact.put("archivedAt", WireModel.now());
            contacts.put(contact);
        }
        JSONArray entries = ledger.getJSONArray("entries"); JSONArray oldHistory = WireModel.array(state, "history");
        for (int i = 0; i < state.getJSONArray("entries").length(); i++) {
            // Each matching history version takes currentID and then hands a fresh id forward. For
            // entry E with two versions, the first gets id E, the second gets new id X, and
            // revisionID becomes new id Y, while the entry itself keeps id E.
            JSONObject entry = state.getJSONArray("entries").getJSONObject(i); JSONObject shared = convertRow(entry); JSONArray chain = new JSONArray(); String currentID = shared.getString("id");
            for (int h = 0; h < oldHistory.length(); h++) {
                JSONObject version = oldHistory.getJSONObject(h); JSONObject previous = version.getJSONObject("previous");
                if (!previous.getString("id").equals(entry.getString("id"))) continue;
                JSONObject old = convertRow(previous); old.remove("contactID"); old.put("id", currentID).put("correctedAt", ExchangeCodec.swiftSeconds(version.getLong("changedAt"))); chain.put(old); currentID = WireModel.id();
            }
            // An entry with no history gets neither "changes" nor "revisionID".
            if (chain.length() > 0) shared.put("changes", chain).put("revisionID", currentID);
            entries.put(shared);
        }
        JSONArray borrowings = ledger.getJSONArray("borrowings"); JSONArray oldBorrowings = WireModel.array(state, "borrowings");
        for (int i = 0; i < oldBorrowings.length(); i++) {
            // The old keys "person" and "lent" become "lender" and "androidLent", and photos
            // always start empty.
            JSONObject old = oldBorrowings.getJSONObject(i); JSONObject item = WireModel.obj("id", old.getString("id"), "item", old.getString("item"), "lender", old.getString("person"), "borrowedOn", ExchangeCodec.swiftSeconds(old.getLong("date")), "condition", old.optString("condition", ""), "photos", new JSONArray(), "androidLent", old.optBoolean("lent"));
            if (old.optBoolean("returned")) item.put("returnedOn", WireModel.now()); borrowings.put(item);
        }
        WireModel.normalizeIDs(ledger); WireModel.ledger(ledger); return ledger;
    }
    /**
     * Renames contactId, time and removed to contactID, date and isVoided. A JSON null method is
     * passed on as Java null, and a missing id, contactId, time, kind, cents or note throws.
     */
    static JSONObject convertRow(JSONObject old) throws Exception {
        return WireModel.obj("id", old.getString("id"), "contactID", old.getString("contactId"), "date", ExchangeCodec.swiftSeconds(old.getLong("time")), "kind", old.getString("kind"), "cents", old.getLong("cents"), "note", old.getString("note"), "method", old.isNull("method") ? null : old.getString("method"), "isVoided", old.optBoolean("removed"));
    }
}
