/*
 * Keeps money as whole cents in a long. parse turns typed text into cents, and Row validates every
 * entry when it is constructed. delta gives an entry's signed effect from its Kind's sign, and
 * balance sums those effects for one contact with overflow checking. money formats cents for
 * display, and Kind pairs each entry type with a sign and its counterpart on the other party's
 * side.
 */
package com.dradezo.android;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** Ledger value rules with no Android UI dependency. */
public final class LedgerCore {
  /**
   * Upper bound in cents, so amounts run from 1 to 9,999,999.99 in currency units.
   */
  public static final long LIMIT = 999_999_999L;

  public record Row(String id, String contactId, long time, Kind kind, long cents, String note, String method,
      boolean removed) {

    public Row(String id, String contactId, long time, Kind kind, long cents, String note, String method, boolean removed) {
      // Called only to validate: a malformed id throws IllegalArgumentException and a null one
      // throws NullPointerException.
      UUID.fromString(id);
      UUID.fromString(contactId);
      if (cents <= 0 || cents > LIMIT) throw new IllegalArgumentException("Enter an amount between 0.01 and 9,999,999.99.");
      if (note == null || note.length() > 240) throw new IllegalArgumentException("Notes must be 240 characters or fewer.");
      // Payment kinds must carry a method and other kinds must carry none; a method must be
      // exactly one of the three labels.
      if (kind.payment() != (method != null) || method != null && !List.of("Cash", "Bank", "PayID").contains(method)) {
        throw new IllegalArgumentException("Choose Cash, Bank or PayID for a payment.");
      }
      this.id = id;
      this.contactId = contactId;
      this.time = time;
      this.kind = kind;
      this.cents = cents;
      this.note = note;
      this.method = method;
      this.removed = removed;
    }

    public long delta() {
      // A removed row keeps its data but contributes 0. A live 1,250-cent sale gives +1,250, and a
      // purchase of the same amount gives -1,250.
      return removed ? 0L : kind.sign * cents;
    }
  }

  public static long balance(List<Row> entries, String contactId) {
    long total = 0L;
    // addExact throws ArithmeticException instead of wrapping, and rows for other contacts are
    // skipped, so an unknown contactId yields 0.
    for (Row entry : entries) if (entry.contactId.equals(contactId)) total = Math.addExact(total, entry.delta());
    return total;
  }

  public static long parse(String value) {
    try {
      // After trimming, the text must be digits with an optional one- or two-digit fraction:
      // "12.5" passes, while "-1", "1e3", ".5" and "1.234" fail.
      if (!value.trim().matches("[0-9]+(\\.[0-9]{1,2})?")) throw new Exception();
      // Shifting the point two places gives cents, so "12.5" becomes 1250.
      long result = new BigDecimal(value.trim()).movePointRight(2).longValueExact();
      if (result <= 0 || result > LIMIT) throw new Exception();
      return result;
    } catch (Exception error) {
      throw new IllegalArgumentException("Enter a positive amount with no more than two decimal places.");
    }
  }

  public static String money(long cents) {
    // Scale 2 places the point two digits in, so -1250 formats as "−A$12.50", with the sign ahead
    // of the currency prefix.
    return (cents < 0 ? "−" : "") + "A$" + BigDecimal.valueOf(Math.abs(cents), 2).toPlainString();
  }

  public enum Kind {
    sale(1, "Sale"),
    purchase(-1, "Purchase"),
    received(-1, "Payment received"),
    paid(1, "Payment paid"),
    customerReturn(-1, "Customer return credit"),
    supplierReturn(1, "Supplier return credit");

    public final int sign;
    public final String label;

    Kind(int sign, String label) {
      this.sign = sign;
      this.label = label;
    }

    public boolean payment() {
      return this == received || this == paid;
    }

    /**
     * Mirrors an entry to the counterparty's view, and each pair has opposite signs; for example
     * sale is +1 and purchase is -1.
     */
    public Kind opposite() {
      return switch (this) {
        case sale -> purchase;
        case purchase -> sale;
        case received -> paid;
        case paid -> received;
        case customerReturn -> supplierReturn;
        case supplierReturn -> customerReturn;
      };
    }
  }
}
