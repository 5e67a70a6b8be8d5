/*
 * Iterates a fixed set of dates in ascending order. The constructor copies, sorts and deduplicates
 * the input once. A single cursor then serves next, hasNext and advanceTo, and it only moves
 * forward.
 */
package biweekly.util.com.google.ical.iter;

import biweekly.util.com.google.ical.values.DateValue;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An iterator over a list of dates.
 */
final class RDateIteratorImpl implements RecurrenceIterator {
  private final DateValue[] datesUtc;
  private int i;

  RDateIteratorImpl(DateValue[] datesUtc) {
    datesUtc = datesUtc.clone();
    Arrays.sort(datesUtc);
    this.datesUtc = removeDuplicates(datesUtc);
  }

  public boolean hasNext() {
    return i < datesUtc.length;
  }

  public DateValue next() {
    if (i >= datesUtc.length) {
      throw new NoSuchElementException();
    }
    return datesUtc[i++];
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Skips each remaining date earlier than newStartUtc by comparing packed comparable values. A
   * date equal to it stays next, and the cursor never moves back.
   */
  public void advanceTo(DateValue newStartUtc) {
    long startCmp = DateValueComparison.comparable(newStartUtc);
    while (i < datesUtc.length &&
        startCmp > DateValueComparison.comparable(datesUtc[i])) {
      ++i;
    }
  }

  /** Modifies {@code dates} removing duplicates and returns the deduplicated
   * array.  */
  private static DateValue[] removeDuplicates(DateValue[] dates) {
    int k = 0;
    // Compacts in place, with k marking the last kept value. For sorted [a, a, b], k ends at 1, so
    // the result has length 2.
    for (int i = 1; i < dates.length; ++i) {
      if (!dates[i].equals(dates[k])) {
        dates[++k] = dates[i];
      }
    }
    if (++k < dates.length) {
      DateValue[] uniqueDates = new DateValue[k];
      System.arraycopy(dates, 0, uniqueDates, 0, k);
      return uniqueDates;
    }
    return dates;
  }
}
