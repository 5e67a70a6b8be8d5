/*
 * Tests IcalToStr and Icalparser on calendar files built by Ics. It covers the rendered markup,
 * which events are kept and in what order, and tolerance of missing fields. It also covers
 * Icalparser's summary lookup and its reading of URLs. names() pulls event names from the
 * [c=namec] tags so results can be compared as lists.
 */
package de.calvitix.rapla2kustom.ical;

import static de.calvitix.rapla2kustom.Ics.calendar;
import static de.calvitix.rapla2kustom.Ics.event;
import static de.calvitix.rapla2kustom.Ics.file;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcalTest {
    private static final String LECTURE = "Lehrveranstaltung";

    private static List<String> names(String text) {
        List<String> names = new ArrayList<>();
        // The lazy .*? stops at the first [/c], so each name is matched separately.
        Matcher name = Pattern.compile("\\[c=namec\\](.*?)\\[/c\\]").matcher(text);
        while (name.find()) {
            names.add(name.group(1));
        }
        return names;
    }

    @Test
    public void convertsACalendarToKustomMarkup() throws Exception {
        String text = new IcalToStr().icalToSting(file(calendar(
                event("Vorlesung", LECTURE, 2, null), event("Klausur", "Pr\u00fcfung", 3, null))), "");
        assertTrue(text.startsWith("Last update: "));
        String date = "\\S+: \\d\\d/\\d\\d/\\d{4} 12:00 - 13:00";
        // Each event is preceded by one or two separator blocks of 48 '#' inside [s=0.3], and the
        // pattern accepts either count.
        String separator = "\n\\[s=0\\.3\\]#{48}\n\\[/s\\]";
        // A lecture shows its date in [c=datec] and its name in [c=namec], while the Prüfung event
        // is rendered whole inside [c=testc].
        assertTrue(text, Pattern.compile(separator + "(" + separator + ")?\\[c=datec\\]" + date
                + "\\[/c\\]: \\[c=namec\\]Vorlesung\\[/c\\]" + separator + "(" + separator + ")?\\[c=testc\\]"
                + date + ": Klausur\\[/c\\]$").matcher(text).find());
    }

    @Test
    public void keepsOnlyRelevantComingEventsOfAllCalendarsInOrder() throws Exception {
        IcalToStr icalToStr = new IcalToStr();
        // Spät (in 9 days) and Früh (in 2 days, second calendar) are kept and ordered by start
        // time. Sonstiges (other category), Mensa (in the ignore list) and Vorbei (yesterday) are
        // dropped.
        assertEquals(asList("Fr\u00fch", "Sp\u00e4t"), names(icalToStr.icalToSting(file(
                calendar(event("Sp\u00e4t", LECTURE, 9, null), event("Sonstiges", "Sonstiger Termin", 1, null),
                        event("Mensa", LECTURE, 1, null), event("Vorbei", LECTURE, -1, null)),
                calendar(event("Fr\u00fch", LECTURE, 2, null))), "Sport,Mensa")));
        // Every other day from five days ago: three occurrences have ended, seven are to come.
        assertEquals(7, names(icalToStr.icalToSting(file(calendar(
                event("\u00dcbung", LECTURE, -5, "FREQ=DAILY;INTERVAL=2;COUNT=10"))), "")).size());
        // 60 daily occurrences from tomorrow give only 50 names, so the output stops at 50.
        assertEquals(50, names(icalToStr.icalToSting(file(calendar(
                event("\u00dcbung", LECTURE, 1, "FREQ=DAILY;COUNT=60"))), "")).size());
    }

    @Test
    public void readsEventsWithoutCategoryOrEndAndCalendarsWithoutEvents() throws Exception {
        String text = new IcalToStr().icalToSting(file(calendar(), calendar(
                event("Sprechstunde", LECTURE, 1, null).replace("CATEGORIES:" + LECTURE + "\r\n", ""),
                event("Tutorium", LECTURE, 2, null).replaceFirst("DTEND:\\S+", "DURATION:PT1H30M"))), "");
        assertEquals(asList("Sprechstunde", "Tutorium"), names(text));
        assertTrue(text, text.contains(" 12:00 - 13:30[/c]: [c=namec]Tutorium"));
    }

    @Test
    public void parseIcalGivesTheFirstSummaryOrNull() {
        Icalparser parser = new Icalparser();
        assertEquals("Vorlesung", parser.parseIcal(calendar(
                event("Vorlesung", LECTURE, 1, null), event("Klausur", LECTURE, 0, null))));
        // Text that is not a calendar, an empty calendar and an event with no SUMMARY all give
        // null.
        assertNull(parser.parseIcal("Kein Kalender"));
        assertNull(parser.parseIcal(calendar()));
        assertNull(parser.parseIcal(calendar(event("Vorlesung", LECTURE, 1, null).replace("SUMMARY:Vorlesung\r\n", ""))));
    }

    @Test
    public void readStringFromUrlDropsLineBreaksAndSaysNothingOnFailure() throws Exception {
        String url = file("BEGIN:VCALENDAR\r\nVERSION:2.0\nEND:VCALENDAR").toString();
        // Both CRLF and bare LF are removed, so the lines are joined with no separator.
        assertEquals("BEGIN:VCALENDARVERSION:2.0END:VCALENDAR", Icalparser.readStringFromURL(url));
        // A missing file gives the string "nothing" instead of an exception.
        assertEquals("nothing", Icalparser.readStringFromURL(url + ".missing"));
    }
}
