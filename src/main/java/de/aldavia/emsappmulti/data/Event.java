/*
 * Models one program entry parsed from a server JSON object. Text fields are read through
 * JSONHelper, and start and end are each built by joining a date string and a time string with a
 * space and parsing the result with the configured formatter. The end is held as a MutableDateTime
 * so the constructor can move it onto the start's date, then one day later if it still lies before
 * the start. EventDay sets the back-reference and the public flag after construction and sorts its
 * events through compareTo, which orders by start. Implementing Location lets display code treat
 * an event and a POI alike.
 */
package de.aldavia.emsappmulti.data;

import de.aldavia.emsappmulti.EmsConfig;

import java.io.Serializable;
import java.text.ParseException;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Comparable<Event>, Serializable, Location {
	private static final long serialVersionUID = 1L;
	/**
	 * Returns null until EventDay's constructor, or a caller, has called setEventDay.
	 */
	@Override
    public EventDay getEventDay() {
        return eventDay;
    }

    public void setEventDay(EventDay eventDay) {
        this.eventDay = eventDay;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Back-reference to the owning day; it is never read from JSON.
	 */
	EventDay eventDay; // tag zu dem das event gehört
	/**
	 * Stays -1 when the JSON object has no "programm_id" key.
	 */
	private int programmID = -1;
	private boolean publicevent; // is ein Publicevent 
	private String titel;
	private String kurztext;
	private String langtext;
	private String sonstiges;
	private String treffpunkt;
    private String mapsAddress;
	private String bild;
	private String imageUrl;
	private String pdf;

	/**
	 * Local fields
	 */
	private BaseDateTime start;
	/**
	 * Declared as BaseDateTime, but the JSON constructor always stores a MutableDateTime here,
	 * which the casts in its fallback depend on.
	 */
	private BaseDateTime ende;

    public Event() {}

    /**
     * Throws JSONException when any of "datvon", "uhrvon", "datbis" or "uhrbis" is missing, and
     * Joda's IllegalArgumentException when a joined string does not match the parser's pattern;
     * EventProgram catches both per day.
     */
    public Event(JSONObject eventObject) throws JSONException, ParseException {
        DateTimeFormatter dateTimeParser = EmsConfig.getDateTimeParser();
        publicevent = false;
        // parse server fields
        titel = getJSONString(eventObject, "titel");
        kurztext = getJSONString(eventObject, "kurztext");
        langtext = getJSONString(eventObject, "langtext");
        sonstiges = getJSONString(eventObject, "sonstiges");
        treffpunkt = getJSONString(eventObject, "treffpunkt");
        mapsAddress = getJSONString(eventObject, "mapsAddress");
        bild = getJSONString(eventObject, "bild");
        imageUrl = getJSONString(eventObject, "image");
        pdf = getJSONString(eventObject, "pdf");
        // parse local fields
        start = dateTimeParser.parseDateTime(eventObject.getString("datvon") + " " + eventObject.getString("uhrvon"));
        DateTime end = dateTimeParser
                .parseDateTime(eventObject.getString("datbis") + " " + eventObject.getString("uhrbis"));

        // Copying the parsed end into a MutableDateTime lets the fallback below change its date
        // fields in place.
        long instant = end.getMillis();
        ende = new MutableDateTime(instant);
        if (eventObject.has("programm_id")) {
            programmID = eventObject.getInt("programm_id");
        }

        // bis muss dann am gleichen Tag wie von sein und nach von
        try {
            // Joda's Interval constructor throws when the end is before the start, so it serves
            // only as an order check. Example: a start at 10:00 on day D and an end at 09:00 on
            // day D+2 fails; the end is snapped to 09:00 on D, still fails, and becomes 09:00 on
            // D+1.
            new Interval(start, ende);
        } catch (Exception e) { // snap ende to the date of start, then one day later if still before start
            ((MutableDateTime) ende).setYear(start.getYear());
            ((MutableDateTime) ende).setMonthOfYear(start.getMonthOfYear());
            ((MutableDateTime) ende).setDayOfMonth(start.getDayOfMonth());
            try {
                new Interval(start, ende);
            } catch (Exception retryException) {
                ((MutableDateTime) ende).addDays(1);
            }
        }
    }

    public static String getJSONString(JSONObject eventObject, String key) {
        return JSONHelper.getJSONString(eventObject, key);
    }

    /**
     * Compares start instants; Collections.sort in EventDay relies on this, and events with equal
     * starts compare as 0.
     */
    @Override
    public int compareTo(Event another) {
        return start.compareTo(another.start);
    }


    @Override
    public String getTitel() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    @Override
    public String getKurztext() {
        return kurztext;
    }

    public void setKurztext(String kurztext) {
        this.kurztext = kurztext;
    }

    @Override
    public String getLangtext() {
        return langtext;
    }

    public void setLangtext(String langtext) {
        this.langtext = langtext;
    }

    @Override
    public String getSonstiges() {
        return sonstiges;
    }

    public void setSonstiges(String sonstiges) {
        this.sonstiges = sonstiges;
    }

    @Override
    public String getTreffpunkt() {
        return treffpunkt;
    }

    public void setTreffpunkt(String treffpunkt) {
        this.treffpunkt = treffpunkt;
    }

    @Override
    public String getMapsAddress() {
        return mapsAddress;
    }

    public void setMapsAddress(String mapsAddress) {
        this.mapsAddress = mapsAddress;
    }


    @Override
    public String getBild() {
        return bild;
    }

    public void setBild(String bild) {
        this.bild = bild;
    }

    @Override
    public boolean isPublicevent() {
        return publicevent;
    }

    /**
     * The constructor leaves this false; EventDay overwrites it with the day's flag.
     */
    public void setPublicevent(boolean publicevent) {
        this.publicevent = publicevent;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public BaseDateTime getStart() {
        return start;
    }

    public void setStart(BaseDateTime start) {
        this.start = start;
    }

    public BaseDateTime getEnde() {
        return ende;
    }

    /**
     * Replaces the end directly, so the end-after-start adjustment done by the JSON constructor is
     * not applied.
     */
    public void setEnde(BaseDateTime ende) {
        this.ende = ende;
    }

    @Override
    public int getProgrammID() {
        return programmID;
    }

    public void setProgrammID(int programmID) {
        this.programmID = programmID;
    }

}
