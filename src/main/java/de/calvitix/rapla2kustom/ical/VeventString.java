/*
 * Holds one event occurrence: start, end, summary text and whether it is a test.
 * IcalToStr.buildList builds these, and icalToSting sorts them by start before rendering.
 */
package de.calvitix.rapla2kustom.ical;

import java.util.Date;

public class VeventString {

    public boolean isTest = false;
    public Date startdate;
    public Date enddate;
    public String description;

    public VeventString(Date startdate, Date enddate, String description, boolean isTest) {
        this.startdate = startdate;
        this.enddate = enddate;
        this.description = description;
        this.isTest = isTest;
    }

    public boolean isTest() {
        return isTest;
    }

    public Date getStartdate() {
        return startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public String getDescription() {
        return description;
    }
}
