/*
 * Models a point of interest parsed from a server JSON object with the same text and media fields
 * as Event but no start or end. The title comes from the "name" key, both the meeting point and
 * the maps address come from "mapsAddress", and phone and link are extra fields outside Location.
 * Implementing Location lets a POI be shown through the same code as an event. POIs order by
 * title. The constructor never sets eventDay and leaves publicevent false; both change only
 * through setters.
 */
package de.aldavia.emsappmulti.data;

import java.io.Serializable;
import java.text.ParseException;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Point of Interest (POI) model
 */
public class POI implements Comparable<POI>, Serializable, Location {
	private static final long serialVersionUID = 1L;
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
	private String telefon;
	private String link;

    /**
     * Returns null unless setEventDay has been called.
     */
    @Override
    public EventDay getEventDay() {
        return eventDay;
    }

    public void setEventDay(EventDay eventDay) {
        this.eventDay = eventDay;
    }

    private String bild;
	private String imageUrl;
	private String pdf;
	/**
	 * Optional back-reference; never read from JSON.
	 */
	EventDay eventDay;


    public POI() {
    }


    /**
     * Unlike Event, no dates are parsed here, so a POI can be built from an object without any
     * date or time keys.
     */
    public POI(JSONObject eventObject) throws JSONException, ParseException {
        publicevent = false;
        // parse server fields
        titel = getJSONString(eventObject, "name");
        kurztext = getJSONString(eventObject, "kurztext");
        langtext = getJSONString(eventObject, "langtext");
        sonstiges = getJSONString(eventObject, "sonstiges");
        // Filled from the same key as mapsAddress, so both getters return the same value until one
        // setter changes it.
        treffpunkt = getJSONString(eventObject, "mapsAddress");
        mapsAddress = getJSONString(eventObject, "mapsAddress");
        bild = getJSONString(eventObject, "bild");
        imageUrl = getJSONString(eventObject, "image");
        pdf = getJSONString(eventObject, "pdf");
        telefon = getJSONString(eventObject, "telefon");
        link = getJSONString(eventObject, "link");

        // getInt throws JSONException when the value cannot be read as an int.
        if (eventObject.has("programm_id")) {
            programmID = eventObject.getInt("programm_id");
        }
    }

    public static String getJSONString(JSONObject eventObject, String key) {
        return JSONHelper.getJSONString(eventObject, key);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Orders by name
     *
     * @param another
     */
    @Override
    public int compareTo(POI another) {
        return titel.compareTo(another.titel);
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


    @Override
    public int getProgrammID() {
        return programmID;
    }

    public void setProgrammID(int programmID) {
        this.programmID = programmID;
    }

    /**
     * Not part of Location, so callers need a POI reference to read it.
     */
    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    /**
     * Read from the "link" key; like telefon, not reachable through Location.
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
