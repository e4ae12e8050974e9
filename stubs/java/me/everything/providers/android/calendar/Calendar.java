// Stand-in for me.everything.providers.android.calendar.Calendar (an Android content provider
// reader library that can't be had here): a small class written for this project, not the library.
package me.everything.providers.android.calendar;

/** One row of CalendarContract.Calendars. */
public class Calendar {

    /** CalendarContract.Calendars._ID */
    public long id;
}
