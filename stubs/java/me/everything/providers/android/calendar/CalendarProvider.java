// Stand-in for me.everything.providers.android.calendar.CalendarProvider (an Android content
// provider reader library that can't be had here): a small class written for this project, not the library.
package me.everything.providers.android.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.core.Data;

/** Reads calendars and their events from CalendarContract (needs READ_CALENDAR). */
public class CalendarProvider {

    private final ContentResolver resolver;

    public CalendarProvider(Context context) {
        resolver = context.getContentResolver();
    }

    public Data<Calendar> getCalendars() {
        List<Calendar> calendars = new ArrayList<>();
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Calendar calendar = new Calendar();
                calendar.id = cursor.getLong(0);
                calendars.add(calendar);
            }
        }
        return new Data<>(calendars);
    }

    public Data<Event> getEvents(long calendarId) {
        List<Event> events = new ArrayList<>();
        String[] columns = {
                CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND
        };
        try (Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, columns,
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Event event = new Event();
                event.title = cursor.getString(0);
                event.eventLocation = cursor.getString(1);
                event.description = cursor.getString(2);
                // a recurring event has no DTEND (it has a DURATION); getLong gives 0 for it
                event.dTStart = cursor.getLong(3);
                event.dTend = cursor.getLong(4);
                events.add(event);
            }
        }
        return new Data<>(events);
    }
}
