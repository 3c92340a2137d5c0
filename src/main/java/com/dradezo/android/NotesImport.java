/*
 * Turns pasted note text into suggested ledger rows and, after the user has reviewed them, writes
 * the chosen ones into a copy of the ledger document. parse splits the text into lines, finds
 * money amounts with MONEY and guesses a contact name from the words before the first amount,
 * giving Row objects that the caller edits. apply checks every included Row while adding contacts
 * and entries to a copy from WireModel.copy. It returns that copy only if every row passes, so a
 * rejected row throws and nothing is returned to commit.
 */
package com.dradezo.android;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Candidate parsing and atomic commitment for guided note imports. */
public final class NotesImport {
    public static final int MAX_ROWS = 100;
    public static final int MAX_TEXT = 20_000;
    /**
     * Matches an optional currency prefix, then comma-grouped or plain digits, then up to two
     * decimals; the lookarounds stop matches inside words, other numbers or slash dates, so
     * "$1,250.5" gives groups 1,250 and 5 while "3/4" gives nothing. A closing full stop may
     * follow, so "owes 12.50." gives 12 and 50.
     */
    private static final Pattern MONEY = Pattern.compile(
            "(?<![\\p{L}\\p{N}./])(?:(?:AU?\\$|US\\$|NZ\\$|CA\\$|S\\$|[$£€])\\s*)?([0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\\.([0-9]{1,2}))?(?![\\p{L}\\p{N}/]|\\.[0-9])");

    /**
     * A suggested entry that the user edits before apply. Its id is fixed at creation and becomes
     * the entry id, which lets apply detect a second save of the same rows. It starts included but
     * not reviewed, so apply rejects it until reviewed is set and a kind is chosen.
     */
    public static final class Row {
        public final String id = WireModel.id(), source;
        public boolean include = true, reviewed = false;
        public String name, amount, note, contactID, method;
        public LedgerCore.Kind kind;
        public double date;
        Row(String source, String name, String amount) {
            this.source = source; this.name = name; this.amount = amount;
            // The note is the source line cut to 240 characters, the same limit apply enforces.
            note = source.substring(0, Math.min(240, source.length()));
            // The date defaults to the start of today in the device time zone.
            date = ExchangeCodec.swiftSeconds(LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli());
        }
    }

    /** Whitespace-normalised exact key used for import and contact matching. */
    public static String key(String value) {
        // For example "  Ann   LEE " becomes "ann lee", so names differing only in case or spacing
        // get the same key.
        return value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Blank lines are skipped, and a line over 500 characters fails the whole parse. A line with
     * no usable amount still yields a row with empty name and amount, for the user to fill in.
     */
    public static List<Row> parse(String text) {
        if (text == null || text.length() > MAX_TEXT)
            throw new IllegalArgumentException("Use up to 20,000 characters per import.");
        List<Row> rows = new ArrayList<>();
        for (String raw : text.split("\\R")) {
            String line = raw.trim(); if (line.isEmpty()) continue;
            if (line.length() > 500) throw new IllegalArgumentException(
                    "Split long notes into lines of up to 500 characters.");
            Matcher matcher = MONEY.matcher(line);
            List<int[]> spans = new ArrayList<>();
            List<String> amounts = new ArrayList<>();
            while (matcher.find()) {
                String candidate = matcher.group(1).replace(",", "") +
                        (matcher.group(2) == null ? "" : "." + matcher.group(2));
                // A candidate is kept only if LedgerCore.parse accepts it, so amounts that parse
                // rejects are dropped without error.
                try { LedgerCore.parse(candidate); spans.add(new int[]{matcher.start(), matcher.end()});
                    amounts.add(candidate); } catch (IllegalArgumentException ignored) {}
            }
            // For "Sam owes me $20 for lunch" the text before the first amount is "Sam owes me ",
            // removing the keyword leaves "Sam", and that name is used for every amount on the
            // line.
            String start = spans.isEmpty() ? "" : line.substring(0, spans.get(0)[0])
                    .replaceAll("(?i)\\b(?:owes? me|i owe|owes?|paid|received|payment|balance|total)\\b", "")
                    .replaceAll("[\\s:;—–-]+$", "").trim();
            // Keeps only the part before a spaced dash, colon or semicolon; a result over 80
            // characters or without a letter becomes an empty name.
            String name = start.split("\\s+[—–-]\\s+|[:;]", 2)[0].trim();
            if (name.length() > 80 || !name.matches(".*\\p{L}.*")) name = "";
            if (amounts.isEmpty()) rows.add(new Row(line, "", ""));
            else for (String amount : amounts) rows.add(new Row(line, name, amount));
            // Checked after each line, so the parse fails as soon as a line pushes the count past
            // 100.
            if (rows.size() > MAX_ROWS) throw new IllegalArgumentException(
                    "Use up to 100 suggested entries per import. Nothing has been saved.");
        }
        if (rows.isEmpty()) throw new IllegalArgumentException("Paste some notes or choose a readable photo first.");
        return rows;
    }

    /**
     * Passing true for duplicates skips the near-duplicate check. Rows with include unset are
     * ignored, but at least one row must be included.
     */
    public static JSONObject apply(JSONObject before, List<Row> rows, boolean duplicates) throws Exception {
        if (rows == null || rows.size() > MAX_ROWS) throw new IllegalArgumentException("Too many entries.");
        JSONObject after = WireModel.copy(before);
        JSONArray contacts = after.getJSONArray("contacts"), entries = after.getJSONArray("entries");
        HashMap<String, String> staged = new HashMap<>();
        int selected = 0;
        for (Row row : rows) {
            if (!row.include) continue; selected++;
            if (!row.reviewed || row.kind == null) throw new IllegalArgumentException(
                    "Review each selected entry and choose who owes whom or the payment direction.");
            // An entry that already has this row's id means these rows were applied before.
            if (WireModel.find(entries, row.id) != null) throw new IllegalArgumentException(
                    "This import was already saved. Start a new import instead of saving twice.");
            long cents = LedgerCore.parse(row.amount);
            // The date must be finite and may exceed WireModel.now() by at most 1.
            if (row.note.length() > 240 || !Double.isFinite(row.date) ||
                            row.date > WireModel.now() + 1)
                throw new IllegalArgumentException("Check the date and note length.");
            // Only payments need a method, and it must be one of the three listed names.
            if (row.kind.payment() && !List.of("Cash", "Bank", "PayID").contains(
                            row.method == null ? "" : row.method))
                throw new IllegalArgumentException("Choose the actual payment method for each payment.");
            String contactID = row.contactID;
            // An explicit contactID must still exist in the copy; without one, the typed name
            // creates a contact.
            if (contactID != null) {
                if (WireModel.find(contacts, contactID) == null) throw new IllegalArgumentException(
                        "That contact changed. Choose the person again.");
            } else {
                String name = row.name.trim().replaceAll("\\s+", " ");
                if (name.isEmpty() || name.length() > 80) throw new IllegalArgumentException(
                        "Enter a contact name up to 80 characters.");
                // staged maps name keys to contacts created earlier in this call, so two rows
                // naming "Sam" share one new contact; a name matching an existing contact is
                // refused instead of merged.
                contactID = staged.get(key(name));
                if (contactID == null) {
                    for (int index = 0; index < contacts.length(); index++)
                        if (key(contacts.getJSONObject(index).getString("name")).equals(key(name)))
                            throw new IllegalArgumentException(
                                    "A contact with this name already exists. Choose the existing person explicitly, or rename this new person.");
                    contactID = WireModel.id();
                    staged.put(key(name), contactID); contacts.put(WireModel.obj("id", contactID, "name", name));
                }
            }
            JSONObject entry = WireModel.obj("id", row.id, "contactID", contactID, "date", row.date,
                    "kind", row.kind.name(), "cents", cents, "note", row.note);
            if (row.kind.payment()) entry.put("method", row.method);
            // The scan includes entries added earlier in this call, so two identical rows in one
            // import also collide. A match needs the same contact, kind, cents and note on the
            // same local day, and voided entries never count.
            if (!duplicates) {
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject candidate = entries.getJSONObject(index);
                    if (!candidate.optBoolean("isVoided") &&
                            contactID.equals(candidate.getString("contactID")) &&
                            candidate.getString("kind").equals(row.kind.name()) &&
                            candidate.getLong("cents") == cents &&
                            candidate.getString("note").equals(row.note) &&
                            day(candidate.getDouble("date")).equals(day(row.date)))
                        throw new IllegalArgumentException(
                                "A possible duplicate exists. Review the entries, then explicitly allow duplicates if both are real.");
                }
            }
            entries.put(entry);
        }
        if (selected == 0) throw new IllegalArgumentException("Select at least one entry.");
        // The copy is handed to WireModel.ledger and returned only after every row has passed.
        WireModel.ledger(after); return after;
    }
    /**
     * Adds 978,307,200 seconds to the stored value, scales to milliseconds and takes the calendar
     * date in the device time zone, so entries are compared by local day instead of exact time.
     */
    private static LocalDate day(double d) {
        return Instant.ofEpochMilli((long) ((d + 978_307_200D) * 1000)).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
