/*
 * Builds, stores and answers bills shared with a paired device over the relay, all kept as records
 * in the ledger's "relayBills" array. prepareBill turns a ledger entry into a bill whose revision
 * hashes its contents, and queue stores it as an outgoing record. On the other side, receive files
 * it as a pending incoming record and decide accepts or declines it, optionally adding a mirrored
 * entry. decision then builds the reply, which the sender's receive applies to the matching
 * outgoing record. Every mutating method edits copy(ledger) and passes the result through
 * ledger(next), so a failed require leaves the caller's ledger as it was.
 */
package com.dradezo.android;

import static com.dradezo.android.WireModel.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayBills {
    /**
     * The hash covers a fixed label plus billID, kind, cents, currency, date and note, joined by
     * newlines; version, type and senderName are left out, so renaming the sender does not change
     * a bill's revision. A cents value of 1250 enters as the line "1250".
     */
    static String revision(JSONObject bill) throws Exception {
        return RelayBillCrypto.hash(RelayBillCrypto.utf(String.join("\n",
                "DradeZo outstanding bill v1", uuid(bill, "billID"), bill.getString("kind"),
                Long.toString(integer(bill, "cents")), bill.getString("currencyCode"), Long.toString(integer(bill, "dateUnix")),
                bill.getString("note"))));
    }
    /**
     * Checks shared by both message types come first. A decision then returns early, since it
     * carries no amounts or note and its revision is only format-checked here. The now argument
     * bounds dateUnix to 60 seconds ahead: with now 1000, a date of 1060 passes and 1061 fails.
     */
    static void validatePayload(JSONObject bill, long now) throws Exception {
        require(integer(bill, "version") == 1, "Unsupported bill message");
        String type = bill.getString("type");
        uuid(bill, "billID");
        // RelayProtocol.decode with 32 is how every 32-length identifier is format-checked in this
        // class; the decoded result is discarded.
        RelayProtocol.decode(bill.getString("revision"), 32);
        if (type.equals("decision")) {
            RelayProtocol.decode(bill.getString("inReplyTo"), 32);
            require(Set.of("accepted", "declined").contains(bill.getString("decision")), "Invalid bill decision");
            return;
        }
        require(type.equals("bill") && Set.of("sale", "purchase").contains(bill.getString("kind")) && CURRENCIES.contains(bill.getString("currencyCode")), "Invalid bill type or currency");
        long cents = integer(bill, "cents"), date = integer(bill, "dateUnix");
        // Accepts 1 to 999999999 cents, a non-blank note of up to 240 characters and a non-blank
        // sender name of up to 80 characters.
        require(cents > 0 && cents <= LedgerCore.LIMIT && date >= 0 && date <= now + 60 && !bill.getString("note").isBlank()
            && bill.getString("note").length() <= 240 && !bill.getString("senderName").isBlank()
            && bill.getString("senderName").length() <= 80, "Check bill details");
        // Runs last, so the hash is computed only for an otherwise valid bill; any field edited
        // after the revision was computed fails here.
        require(bill.getString("revision").equals(revision(bill)), "Bill revision does not match its contents");
    }
    static JSONArray records(JSONObject ledger) { return array(ledger, "relayBills"); }
    static void validateRecords(JSONObject ledger) throws Exception {
        // Both record ids and messageIDs must be unique across the whole history, tracked by the
        // two sets.
        JSONArray records = records(ledger); require(records.length() <= 10000, "Too much shared bill history");
        Set<String> ids = new HashSet<>(), messages = new HashSet<>(); for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i); require(ids.add(uuid(record, "id")) && messages.add(record.getString("messageID")), "Duplicate shared bill history");
            for (String field : List.of("messageID", "pairID", "peerDeviceID")) RelayProtocol.decode(record.getString(field), 32);
            require(Set.of("incoming", "outgoing").contains(record.getString("direction"))
                && Set.of("queued", "sent", "pending", "accepted", "declined", "expired").contains(record.getString("state")), "Invalid shared bill history");
            // Stored history has no date ceiling; "now + 60" must not overflow.
            validatePayload(record.getJSONObject("bill"), Long.MAX_VALUE - 60);
            // These fields are optional, so each is validated only when present.
            if (has(record, "contactID")) uuid(record, "contactID");
            if (has(record, "entryID")) uuid(record, "entryID");
            if (has(record, "receiptMessageID")) RelayProtocol.decode(record.getString("receiptMessageID"), 32);
        }
    }
    /**
     * The entry must belong to the chosen contact, be unvoided and be a sale or purchase. The
     * unpaid text is parsed by LedgerCore.parse, may not exceed the entry's cents, and is kept
     * above zero by validatePayload. billID reuses the entry id, so repeated bills for one entry
     * differ only in revision.
     */
    static JSONObject prepareBill(JSONObject ledger, String contactID, String entryID, String unpaid, String note) throws Exception {
        JSONObject contact = find(ledger.getJSONArray("contacts"), contactID), entry = find(ledger.getJSONArray("entries"), entryID);
        require(contact != null && entry != null && entry.getString("contactID").equals(contactID) && !entry.optBoolean("isVoided")
            && Set.of("sale", "purchase").contains(entry.getString("kind")), "Choose an active bill for this person");
        long amount = LedgerCore.parse(unpaid); require(amount <= entry.getLong("cents"), "The unpaid amount cannot exceed this entry. Add a separate bill for a new charge.");
        String senderName = ledger.getJSONObject("ownerProfile").getString("name").trim();
        // Entry dates count seconds from 2001-01-01; bills carry Unix seconds.
        JSONObject bill = obj("version", 1, "type", "bill", "billID", uuid(entry, "id"), "kind", entry.getString("kind"), "cents", amount,
            "currencyCode", ledger.optString("currencyCode", "AUD"), "dateUnix", Math.round(entry.getDouble("date") + 978307200.0), "note", note.trim(),
            "senderName", senderName);
        // The revision must be set before validation, or the equality check in validatePayload
        // would fail; the bill is checked against the current time.
        bill.put("revision", revision(bill)); validatePayload(bill, RelayPairingClient.now()); return bill;
    }
    /**
     * Refuses a second non-expired outgoing record to the same pair with the same billID and
     * revision, so resending identical contents waits until the earlier one expires. Capacity is
     * 10000 records and fewer than 64 pending items.
     */
    static JSONObject queue(JSONObject ledger, String pairID, String peerID, String contactID, String entryID, JSONObject bill, String messageID) throws Exception {
        JSONObject next = copy(ledger); JSONArray records = records(next); for (int i = 0; i < records.length(); i++) { JSONObject r = records.getJSONObject(i);
            require(r.getString("state").equals("expired") || !r.getString("direction").equals("outgoing") || !r.getString("pairID").equals(pairID) || !r.getJSONObject("bill").getString("billID").equals(bill.getString("billID")) || !r.getJSONObject("bill").getString("revision").equals(bill.getString("revision")), "This version was already queued or sent. Check Sent bills."); }
        require(records.length() < 10000 && pendingCount(next) < 64, "Finish or retry queued items first"); records.put(obj("id", id(), "messageID", messageID, "pairID", pairID, "peerDeviceID", peerID,
            "contactID", contactID, "entryID", entryID, "bill", bill, "direction", "outgoing", "state", "queued"));
        next.put("relayBills", records); ledger(next); return next;
    }
    /**
     * Counts queued records plus records holding a receiptMessageID whose receipt is not yet sent;
     * because && binds tighter than ||, the receipt test is one alternative.
     */
    static int pendingCount(JSONObject ledger) throws Exception { int count = 0; for (int i = 0; i < records(ledger).length(); i++) { JSONObject r = records(ledger).getJSONObject(i);
        if (r.getString("state").equals("queued") || has(r, "receiptMessageID") && !r.optBoolean("receiptSent")) count++; } return count; }
    /**
     * The sender's envelope createdAt stands in for now, so the future-date limit is measured from
     * when the message was made.
     */
    static JSONObject receive(JSONObject ledger, JSONObject envelope, JSONObject bill, String contactID) throws Exception {
        JSONObject next = copy(ledger); JSONArray records = records(next); validatePayload(bill, envelope.getLong("createdAt"));
        if (bill.getString("type").equals("decision")) {
            // A decision updates every outgoing record that matches on message, pair, sender
            // device, billID and revision. A decision matching nothing leaves the history
            // unchanged.
            for (int i = 0; i < records.length(); i++) { JSONObject r = records.getJSONObject(i);
                if (!r.getString("direction").equals("outgoing") || !r.getString("messageID").equals(bill.getString("inReplyTo")) || !r.getString("pairID").equals(envelope.getString("pairID"))
                    || !r.getString("peerDeviceID").equals(envelope.getString("senderID")) || !r.getJSONObject("bill").getString("billID").equals(bill.getString("billID"))
                    || !r.getJSONObject("bill").getString("revision").equals(bill.getString("revision"))) continue;
                String current = r.getString("state"), decision = bill.getString("decision");
                // The same decision arriving twice is accepted and changes nothing; an accept
                // after a decline, or a decline after an accept, throws.
                require(!Set.of("accepted", "declined").contains(current) || current.equals(decision), "Conflicting bill response. Your balance has not changed."); r.put("state", decision); }
        } else {
            // If this envelope id is already stored, the copy is returned unchanged, so a
            // redelivered message is ignored. Every record is checked before any revision match,
            // since a fresh copy of a decided record is stored after it.
            for (int i = 0; i < records.length(); i++) if (records.getJSONObject(i).getString("messageID").equals(envelope.getString("id"))) return next;
            for (int i = 0; i < records.length(); i++) { JSONObject r = records.getJSONObject(i);
                if (r.getString("direction").equals("incoming") && r.getString("pairID").equals(envelope.getString("pairID")) && r.getJSONObject("bill").getString("billID").equals(bill.getString("billID"))
                    && r.getJSONObject("bill").getString("revision").equals(bill.getString("revision"))) {
                    // When the same revision was already decided, a fresh copy gets a new id,
                    // message, expiry and receipt id with receiptSent false, so the earlier answer
                    // is resent without asking the user again.
                    if (Set.of("accepted", "declined").contains(r.getString("state"))) { JSONObject fresh = copy(r); fresh.put("id", id()).put("messageID", envelope.getString("id"))
                        .put("expiresAtUnix", envelope.getLong("expiresAt")).put("receiptMessageID", RelayProtocol.base64url(PortableCrypto.random(32))).put("receiptSent", false);
                        require(records.length() < 10000, "Shared bill history is full"); records.put(fresh); next.put("relayBills", records); ledger(next); return next; }
                    // A still-open earlier record absorbs the repeat. An expired one is skipped,
                    // and a missing expiresAtUnix reads as 0 and counts as expired, so a new
                    // pending record is added below.
                    if (r.getString("state").equals("expired") || r.optLong("expiresAtUnix") <= RelayPairingClient.now()) continue; return next; } }
            require(records.length() < 10000, "Shared bill history is full"); records.put(obj("id", id(), "messageID", envelope.getString("id"), "pairID", envelope.getString("pairID"),
                "peerDeviceID", envelope.getString("senderID"), "expiresAtUnix", envelope.getLong("expiresAt"), "contactID", contactID, "bill", bill, "direction", "incoming", "state", "pending")); }
        next.put("relayBills", records); ledger(next); return next;
    }
    /**
     * Only a pending incoming record that has not expired can be decided.
     */
    static JSONObject decide(JSONObject ledger, String recordID, boolean accept, String contactID, String personName, boolean recorded) throws Exception {
        JSONObject next = copy(ledger), r = find(records(next), recordID); require(r != null && r.getString("direction").equals("incoming") && r.getString("state").equals("pending"), "This bill has already been reviewed");
        require(r.getLong("expiresAtUnix") > RelayPairingClient.now(), "This review has expired. Ask for a fresh bill."); JSONObject bill = r.getJSONObject("bill");
        if (accept) {
            require(bill.getString("currencyCode").equals(next.optString("currencyCode", "AUD")), "This bill uses another currency. No currency conversion will be guessed.");
            require(!recorded || contactID != null, "Choose the existing person whose ledger already includes this bill");
            // PairedContactLedger.person hands back its own ledger and contact id, so r is looked
            // up again in that ledger before it is changed.
            PairedContactLedger.Selection selection = PairedContactLedger.person(next, contactID, personName);
            next = selection.ledger(); r = find(records(next), recordID); contactID = selection.contactID();
            // A second accepted incoming record for the same contact and billID is allowed only
            // when recorded is true, which prevents adding the same charge twice.
            for (int i = 0; i < records(next).length(); i++) { JSONObject other = records(next).getJSONObject(i); if (!other.getString("id").equals(recordID) && other.getString("direction").equals("incoming")
                && other.getString("state").equals("accepted") && contactID.equals(other.optString("contactID")) && other.getJSONObject("bill").getString("billID").equals(bill.getString("billID")))
                require(recorded, "This bill was accepted before. Choose Already recorded to avoid adding it twice."); }
            // The mirrored entry flips kind, so a sale on the sender's side becomes a purchase
            // here. It also turns the Unix date back into entry seconds.
            if (!recorded) { String entryID = id(); JSONArray entries = next.getJSONArray("entries"); entries.put(obj("id", entryID, "contactID", contactID, "date",
                    bill.getLong("dateUnix") - 978307200L, "kind", bill.getString("kind").equals("sale") ? "purchase" : "sale",
                    "cents", bill.getLong("cents"), "note", bill.getString("note"))); r.put("entryID", entryID); }
            r.put("contactID", contactID);
        }
        // Both accept and decline get a fresh random 32-byte receipt id with receiptSent false,
        // which keeps the record in pendingCount until the reply goes out.
        r.put("state", accept ? "accepted" : "declined").put("receiptMessageID", RelayProtocol.base64url(PortableCrypto.random(32))).put("receiptSent", false);
        ledger(next); return next;
    }
    /**
     * inReplyTo carries this record's messageID, which the sender's receive matches against its
     * outgoing record. The record's state is sent as the decision, so only accepted or declined
     * records yield a valid payload.
     */
    static JSONObject decision(JSONObject record) throws Exception {
        JSONObject bill = record.getJSONObject("bill");
        return obj("version", 1, "type", "decision", "inReplyTo", record.getString("messageID"), "billID", bill.getString("billID"), "revision", bill.getString("revision"), "decision", record.getString("state"));
    }
}
