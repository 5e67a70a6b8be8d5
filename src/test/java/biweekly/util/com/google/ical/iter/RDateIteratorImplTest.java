/*
 * Checks that the iterator the factory builds from a list of dates returns them in ascending order
 * with duplicates dropped and leaves the caller's list untouched. It also checks that after
 * advanceTo the iterator resumes at the target date itself.
 */
package biweekly.util.com.google.ical.iter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import biweekly.util.com.google.ical.values.DateValue;
import biweekly.util.com.google.ical.values.DateValueImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RDateIteratorImplTest {

    @Test
    public void givesTheDatesSortedOnceEachAndAdvancesToAGivenDate() {
        DateValue jan = new DateValueImpl(2026, 1, 5), feb = new DateValueImpl(2026, 2, 5), mar = new DateValueImpl(2026, 3, 5);
        // The dates are out of order and mar appears twice, so one run shows both the sorting and
        // the dropping of duplicates.
        List<DateValue> dates = asList(mar, jan, mar, feb);
        RecurrenceIterator it = RecurrenceIteratorFactory.createRecurrenceIterator(dates);
        List<DateValue> given = new ArrayList<>();
        while (it.hasNext()) {
            given.add(it.next());
        }
        assertEquals(asList(jan, feb, mar), given);
        // The factory must not sort or dedupe the passed list in place.
        assertEquals(asList(mar, jan, mar, feb), dates);
        it = RecurrenceIteratorFactory.createRecurrenceIterator(dates);
        // feb is not before the target, so only jan is skipped and feb is the next date returned.
        it.advanceTo(feb);
        assertEquals(feb, it.next());
        assertEquals(mar, it.next());
        assertFalse(it.hasNext());
    }
}
