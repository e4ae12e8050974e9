// Stand-in for me.everything.providers.android.calendar.Event (an Android content provider
// reader library that can't be had here): a small class written for this project, not the library.
package me.everything.providers.android.calendar;

/** One row of CalendarContract.Events; times in milliseconds since the epoch (UTC). */
public class Event {

    public String title;
    public String eventLocation;
    public String description;
    public long dTStart;
    public long dTend;
}
