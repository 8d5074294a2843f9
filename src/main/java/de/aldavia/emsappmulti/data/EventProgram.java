/*
 * Builds the sorted list of EventDays for one view of a JSON program. For OWN, the object's
 * top-level keys are day keys mapping to event arrays and go straight to parseArray, which drops
 * any "public" or "waiting" day. For PUBLIC and WAITING, the matching flat array is grouped by
 * each event's "datvon" string into a map, wrapped as a JSONObject and passed through the same
 * parseArray, so each group becomes a dated day. For ALL neither key is read and the list stays
 * empty. The days are sorted by begin once parsing is done.
 */
package de.aldavia.emsappmulti.data;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an Event-Programm consisting of several EventDays 
 */
public class EventProgram implements Serializable {
	public enum ProgramType {
		ALL, OWN, PUBLIC, WAITING
	}

	public List<EventDay> eventDays;
	ProgramType type;

	/**
	 * Delegates with ProgramType.ALL.
	 */
	private EventProgram(JSONObject liste) {
		this(liste, ProgramType.ALL);
	}

	public EventProgram(JSONObject liste, ProgramType typ) {
		this.type = typ;
		this.eventDays = new ArrayList<EventDay>();
		if (type == ProgramType.OWN) {
			parseArray(liste);
		} else {
			JSONArray otherEvents = null;
			try {
				if (type == ProgramType.PUBLIC) {
					otherEvents = liste.getJSONArray("public");
				}
				if (type == ProgramType.WAITING) {
					otherEvents = liste.getJSONArray("waiting");
				}
				if (otherEvents != null) {
					// group the events by start date, keyed like the own program
					HashMap<String, ArrayList<JSONObject>> eventGroupedByDate = new HashMap<String, ArrayList<JSONObject>>();
					for (int i = 0; i < otherEvents.length(); i++) {
						JSONObject eventObject = otherEvents.getJSONObject(i);
						String datvon = eventObject.getString("datvon");
						if (datvon != null) {
							addJSONObjekt(eventGroupedByDate, datvon, eventObject);
						}
					}
					// The map's values are ArrayLists, so parseArray accepts a Collection as well
					// as a JSONArray for each day.
					JSONObject convertedContent = new JSONObject(eventGroupedByDate);
					parseArray(convertedContent);
				}
			} catch (Exception e) {
				// A failure before parseArray is reached, such as a missing "public" or "waiting"
				// key or an event without "datvon", is logged and leaves eventDays empty.
				Log.e("EventProgram", "kaputt", e);
			}
		}
		Collections.sort(eventDays);
	}

	/**
	 * Appends to the list for that date, creating it on first use, so events keep their input
	 * order within a date.
	 */
	private void addJSONObjekt(HashMap<String, ArrayList<JSONObject>> eventGroupedByDate, String datvon,
			JSONObject eventObject) {
		ArrayList<JSONObject> jsonObjects = eventGroupedByDate.get(datvon);
		if (jsonObjects == null) {
			jsonObjects = new ArrayList<JSONObject>();
			eventGroupedByDate.put(datvon, jsonObjects);
		}
		jsonObjects.add(eventObject);

	}

	/**
	 * Each key is parsed on its own, so a day with a bad date or bad JSON is logged with its index
	 * and skipped while the others are still added.
	 */
	private void parseArray(JSONObject liste) {
		if (liste == null) {
			Log.e("EventProgram", "parseArray liste==null");
		} else {
			JSONArray listeNames = liste.names();
			for (int i = 0; i < liste.length(); i++) {
				try {
					String dayName = listeNames.getString(i);
					JSONArray eventDayEvents = null;
					Object value = liste.get(dayName);
					if (value instanceof JSONArray) {
						eventDayEvents = (JSONArray) value;
					} else if (value instanceof Collection) {
						eventDayEvents = new JSONArray((Collection) value);
					}
					EventDay eventDay = new EventDay(eventDayEvents, dayName);
					// In OWN mode a day keyed "public" or "waiting" is parsed but not kept; every
					// other mode keeps all parsed days.
					if (type != ProgramType.OWN || !(eventDay.waitinglist || eventDay.publicevent)) {
						eventDays.add(eventDay);
					}
				} catch (ParseException | IllegalArgumentException pe) {
					Log.e("EventProgram", "Index: " + i + " error: datum kaputt", pe);
				} catch (JSONException e) {
					Log.e("EventProgram", "Index: " + i + " error:" + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Lists the day keys in the sorted order of eventDays.
	 */
	@Override
	public String toString() {
		String p = "[EventProgram ";
		ArrayList<String> tage = new ArrayList<String>();
		for (EventDay eventDay : eventDays) {
			tage.add(eventDay.day);
		}
		p += TextUtils.join(", ", tage) + "]";
		return p;
	}
}
