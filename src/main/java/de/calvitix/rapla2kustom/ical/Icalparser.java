/*
 * Holds two helpers: parseIcal reads a summary from iCalendar text with Biweekly, and
 * readStringFromURL downloads the text behind a URL.
 */
package de.calvitix.rapla2kustom.ical;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class Icalparser {

    /**
     * Returns the summary of the first event in the first calendar of the text, or null when there
     * is none.
     */
    public String parseIcal(String icalString) {
        ICalendar ical = Biweekly.parse(icalString).first();
        if (ical == null || ical.getEvents().isEmpty()) return null;
        VEvent event = ical.getEvents().get(0);
        return event.getSummary() == null ? null : event.getSummary().getValue();

    }

    public static String readStringFromURL(String requestURL) throws IOException {
        StringBuilder stringBuilder = new StringBuilder("");
        URL url = new URL(requestURL);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                url.openStream()))) {
            String inputLine;
            // readLine drops line breaks, so lines are joined directly. Any failure while reading
            // returns "nothing", but a malformed URL throws from new URL before the try.
            while ((inputLine = in.readLine()) != null)
                stringBuilder.append(inputLine);
        } catch (Exception e) {
            return "nothing";
        }
        return stringBuilder.toString();
    }
}
