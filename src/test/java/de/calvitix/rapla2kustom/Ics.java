/*
 * Builds iCalendar text for the tests. event makes one VEVENT with CRLF line endings, calendar
 * wraps events in a VCALENDAR, and file writes texts to a temp file and returns its URL. Times are
 * fixed from noon to one o'clock in the system zone but written in UTC, so they read back as 12:00
 * - 13:00 locally.
 */
package de.calvitix.rapla2kustom;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Calendar feeds for the tests, with dates relative to today. */
public class Ics {
    /**
     * Writes a zoned time in UTC basic form ending in Z; for example, 12:00 at UTC+1 becomes
     * T110000Z.
     */
    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** An event from 12:00 to 13:00 local time, days from today; rrule may be null. */
    public static String event(String summary, String category, int days, String rrule) {
        LocalDate day = LocalDate.now().plusDays(days);
        return "BEGIN:VEVENT\r\nSUMMARY:" + summary + "\r\nCATEGORIES:" + category
                + "\r\nDTSTART:" + UTC.format(day.atTime(12, 0).atZone(ZoneId.systemDefault()))
                + "\r\nDTEND:" + UTC.format(day.atTime(13, 0).atZone(ZoneId.systemDefault()))
                + (rrule == null ? "" : "\r\nRRULE:" + rrule) + "\r\nEND:VEVENT\r\n";
    }

    public static String calendar(String... events) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + String.join("", events) + "END:VCALENDAR\r\n";
    }

    /** A file: URL of a new file that holds the texts one after the other. */
    public static URL file(String... texts) throws IOException {
        File file = File.createTempFile("calendar", ".ics");
        file.deleteOnExit();
        // Several calendars given together end up one after the other in a single file.
        Files.write(file.toPath(), String.join("", texts).getBytes(StandardCharsets.UTF_8));
        return file.toURI().toURL();
    }
}
