/*
 * Holds an optional chosen day for viewing the ledger as of that date, where null means today, and
 * turns it into a cutoff through ExchangeCodec.swiftSeconds. Every method takes a Clock, so
 * "today" and the time zone come from the caller.
 */
package com.dradezo.android;

import java.time.Clock;
import java.time.LocalDate;

final class LedgerDateFilter {
  private LocalDate selected;

  /** Returns the last millisecond of the selected day, or of today when none is selected,
   *  in Swift reference-date seconds. */
  double cutoff(Clock clock) {
    LocalDate cutoff = selected == null ? LocalDate.now(clock) : selected;
    // The start of the next day minus 1 ms is the last millisecond of the day in the clock's zone,
    // even on days that are not 24 hours long.
    long lastMillis = cutoff.plusDays(1).atStartOfDay(clock.getZone()).toInstant().toEpochMilli() - 1;
    return ExchangeCodec.swiftSeconds(lastMillis);
  }

  void select(int year, int month, int day, Clock clock) {
    LocalDate chosen = LocalDate.of(year, month, day);
    // Choosing today stores null so the filter keeps following the current date; an invalid date
    // makes LocalDate.of throw DateTimeException.
    selected = chosen.equals(LocalDate.now(clock)) ? null : chosen;
  }

  /** Returns whether a day other than today is selected. */
  boolean isHistorical(Clock clock) {
    // A stored day that has since become today counts as not historical.
    return selected != null && !selected.equals(LocalDate.now(clock));
  }

  void today() {
    selected = null;
  }
}
