/*
 * Builds one program day from a JSON array of event objects and a day key, which is either
 * "public", "waiting" or a date string parsed with the configured date parser. Each event is
 * constructed, given this day and the day's public flag, and the list is sorted by start time.
 * Days compare by begin.
 */
package de.aldavia.emsappmulti.data;

import de.aldavia.emsappmulti.EmsConfig;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDay implements Comparable<EventDay>, Serializable {
    public String day;
    public boolean publicevent;
    public boolean waitinglist;
    public BaseDateTime begin;
    public List<Event> events = new ArrayList<Event>();

    /**
     * A dayName that is neither key nor a parseable date makes the parser throw
     * IllegalArgumentException, which EventProgram logs and skips.
     */
    public EventDay(JSONArray eventDayEvents, String dayName) throws ParseException, JSONException {
        this.day = dayName;
        this.publicevent = "public".equals(dayName);
        this.waitinglist = "waiting".equals(dayName);
        // public and waiting days get fixed far-future dates so they sort last
        if (publicevent) {
            begin = new DateMidnight(2050, 12, 12);
        } else if (waitinglist) {
            begin = new DateMidnight(2051, 12, 12);
        } else {
            DateTimeFormatter dateFormatter = EmsConfig.getDateParser();
            begin = dateFormatter.parseDateTime(dayName);

        }

        // One event that fails to parse aborts the whole day, since the exception leaves the
        // constructor.
        for (int i = 0; i < eventDayEvents.length(); i++) {
            JSONObject eventObject = eventDayEvents.getJSONObject(i);
            Event event = new Event(eventObject);
            event.setPublicevent(publicevent);
            event.setEventDay(this);
            events.add(event);
        }
        Collections.sort(events);
    }

    @Override
    public int compareTo(EventDay another) {
        return begin.compareTo(another.begin);
    }
}
