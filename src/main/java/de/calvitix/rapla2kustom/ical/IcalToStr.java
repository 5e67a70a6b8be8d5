/*
 * Turns an iCalendar feed into one formatted text block. icalToSting reads every calendar in the
 * stream and picks a time zone per calendar from its first event's start. buildList then expands
 * each event into one VeventString per occurrence. The collected entries are sorted by start, and
 * buidSting renders at most 50 of those not yet ended, grouped by day with [s=…] and [c=…] tags.
 */
package de.calvitix.rapla2kustom.ical;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneAssignment;
import biweekly.io.TimezoneInfo;
import biweekly.io.text.ICalReader;
import biweekly.property.DateStart;
import biweekly.property.Summary;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IcalToStr {


    public String icalToSting(URL url, String ignore_classes) throws IOException {
        // Entries are not trimmed and are matched against whole summaries, so "A, B" ignores the
        // summaries "A" and " B".
        String[] classes_to_ignore = ignore_classes.split(",");
        // InputStreamReader without a charset decodes with the platform default charset.
        ICalReader reader = new ICalReader(new InputStreamReader(url.openStream()));
        ICalendar ical;
        List<VeventString> veventStrings = new ArrayList<>();
        try {
            while ((ical = reader.readNext()) != null) {
                // Some ical only use TZID parameter, therefore the time zone depends on DateStart
                TimezoneInfo tzinfo = ical.getTimezoneInfo();

                // A calendar without events adds nothing. The time zone found from the first
                // event's start is used for every event in that calendar.
                if (ical.getEvents().isEmpty()) continue;
                VEvent event = ical.getEvents().get(0);
                DateStart dtstart = event.getDateStart();

                // See if this is a floating date-time
                TimeZone timeZone;
                if (tzinfo.isFloating(dtstart)) {
                    timeZone = TimeZone.getDefault();
                } else {
                    TimezoneAssignment dtstartTimezone = tzinfo.getTimezone(dtstart);
                    if (dtstartTimezone == null) { //if time zone is missing, default to UTC
                        timeZone = TimeZone.getTimeZone("UTC");
                    } else {
                        timeZone = dtstartTimezone.getTimeZone();
                    }
                }

                veventStrings.addAll(buildList(ical.getEvents(), timeZone, classes_to_ignore));

            }
        } finally {
            reader.close();
        }
        // Merges occurrences from all calendars into one list ordered by start. Entries with equal
        // starts keep their read order, since Collections.sort is stable.
        Collections.sort(veventStrings, new Comparator<VeventString>() {
            @Override
            public int compare(VeventString event1, VeventString event2) {
                return event1.getStartdate().compareTo(event2.getStartdate());
            }
        });

        return buidSting(veventStrings);
    }

    /**
     * Keeps an event when its category is not "Sonstiger Termin" and its summary is not on the
     * ignore list. It must also start from today on or have a recurrence rule. Each kept event
     * adds one entry per date its iterator yields.
     */
    public List<VeventString> buildList(List<VEvent> events, TimeZone timeZone, String[] classes_to_ignore) {
        List<VeventString> eventStrings = new ArrayList<>();

        Date today = new Date();
        // Only the hour is set to 0. At 14:25, today becomes 00:25 of the current day, so an event
        // at 00:10 today counts as past unless it recurs.
        today.setHours(0);

        for (VEvent event : events) {

            Date dateStartVal = event.getDateStart().getValue();
            Summary summary = event.getSummary();
            String summaryStr;
            if (summary == null) {
                summaryStr = "";
            } else {
                summaryStr = summary.getValue();
            }
            boolean timeInFutur = dateStartVal.compareTo(today) >= 0;
            boolean repeated = event.getRecurrenceRule() != null;

            // Only the first value of the first category is read; an event without one has "".
            String category = event.getCategories().isEmpty() || event.getCategories().get(0).getValues().isEmpty()
                    ? "" : event.getCategories().get(0).getValues().get(0);
            boolean relevent = !category.equalsIgnoreCase("Sonstiger Termin")
                    && !Arrays.asList(classes_to_ignore).contains(summaryStr);
            if (relevent && (timeInFutur || repeated)) {

                // Without DTEND the end is DTSTART plus DURATION, or DTSTART when that is missing too.
                Date dateEndVal = event.getDateEnd() != null ? event.getDateEnd().getValue()
                        : event.getDuration() != null ? event.getDuration().getValue().add(dateStartVal) : dateStartVal;

                // Entries of category "Prüfung" are flagged so buidSting colors them with the
                // testc tag.
                boolean isTest = category.equalsIgnoreCase("Pr\u00fcfung");
                // Every occurrence the iterator yields is added, past ones included. buidSting
                // filters them later by end time.
                DateIterator it = event.getDateIterator(timeZone);

                while (it.hasNext()) {
                    Date current = it.next();
                    // The end takes the occurrence's day with DTEND's hour and minute. An occurrence
                    // on the 12th with DTEND at 11:30 ends at 11:30 on the 12th.
                    Date end = new Date(current.getTime());
                    end.setHours(dateEndVal.getHours());
                    end.setMinutes(dateEndVal.getMinutes());
                    end.setDate(current.getDate());
                    end.setYear(current.getYear());
                    end.setMonth(current.getMonth());
                    eventStrings.add(new VeventString(current, end, summaryStr, isTest));
                }
            }
        }

        return eventStrings;
    }

    /**
     * Starts with a "Last update" header, then appends one line for each entry that ends now or
     * later, up to 50 lines.
     */
    public String buidSting(List<VeventString> events) {
        Date today = new Date();
        // previousDate starts as now, so the first entry gets no day separator when it falls on
        // today's day of month.
        Date previousDate = today;
        int counter = 0;
        // Prints the German weekday abbreviation before the date. dfEnd and dateFormat use the
        // default locale.
        DateFormat df = new SimpleDateFormat("EE: dd/MM/yyyy HH:mm", Locale.GERMANY);
        DateFormat dfEnd = new SimpleDateFormat("HH:mm");
        DateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm");
        Calendar cal = Calendar.getInstance();
        StringBuilder stringBuilder = new StringBuilder("Last update: " + dateFormat.format(cal.getTime()));

        for (VeventString e : events) {


            Date dateStartVal = e.getStartdate();
            Date dateEndVal = e.getEnddate();
            boolean timeInFutur = dateEndVal.compareTo(today) >= 0;

            if (timeInFutur && counter < 50) {

                // Only the day of month is compared. The 5th of March after the 5th of February
                // counts as the same day, but newMonth still adds the month separator.
                boolean sameDay = dateStartVal.getDate() == previousDate.getDate();
                boolean newMonth = dateStartVal.getMonth() != previousDate.getMonth();
                String dateEndStr = dfEnd.format(dateEndVal);

                String dateStartStr = df.format(dateStartVal);
                previousDate = dateStartVal;
                boolean isTest = e.isTest();

                // A test entry opens testc and does not close it before the description, so date
                // and description share that color up to the final closing tag.
                stringBuilder.append((sameDay ? "\n" : "\n[s=0.3]################################################\n[/s]") +
                        (newMonth ? "[s=0.3]################################################\n[/s]" : "") +
                        (isTest ? "[c=testc]" : "[c=datec]") + dateStartStr + " - " + dateEndStr + (isTest ? "" : "[/c]") +
                        ": " + (isTest ? "" : "[c=namec]") + e.getDescription() + "[/c]");

                counter++;
            }
        }
        return stringBuilder.toString();
    }

}
