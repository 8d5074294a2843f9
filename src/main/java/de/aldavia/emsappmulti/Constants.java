/*
 * Shared constants: a logo URL format, taking a base URL then a theme name, and two flags.
 */
package de.aldavia.emsappmulti;

public interface Constants {
	
	public static String EMSLogoURLFormat = "%s/admin/themes/%s/graphic/logos/logo.png";

    public final static String FLAVOR_MULTIEMS  = "emsappmulti";

	// logging ja/nein
	public static final boolean LOGGING = true;
	
	
}
