/*
 * Read-only view shared by Event and POI, so display code can show either one's texts, media
 * references, public flag, owning day and program id.
 */
package de.aldavia.emsappmulti.data;

public interface Location {

	public abstract String getTitel();

	public abstract String getKurztext();

	public abstract String getLangtext();

	public abstract String getSonstiges();

	public abstract String getTreffpunkt();

	String getMapsAddress();

	public abstract String getBild();

	public abstract boolean isPublicevent();

	public abstract String getImageUrl();

	public abstract String getPdf();

	EventDay getEventDay();

	int getProgrammID();

}
