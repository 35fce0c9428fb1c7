/*
 * Plain data holder for one calendar entry, made only of string fields. toString lists every field
 * inside braces, after the class's simple name.
 */
package de.dorbefen.pendelbus.io.model;

public class CalendarEntry {
    public String message;
    public String id;
    public String type;
    public String title;
    public String valid;
    public String validFrom;
    public String validTo;

    @Override
    public String toString() {
        return "{" + CalendarEntry.class.getSimpleName() + " id=" + id + " valid=" + valid + " validFrom=" + validFrom + " validTo=" + validTo
            + " type=" + type + " title=" + title + " message=" + message + "}";
    }
}
