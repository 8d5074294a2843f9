/*
 * Declares a single shared constant: the preferences store name.
 */
package de.aldavia.emsappmulti;

public interface EmsAppConstants {
	final static String PREFS_NAME = "EmsPrefs";
}
