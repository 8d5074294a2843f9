package de.aldavia.emsappmulti;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.aldavia.emsapp.jciwc2014";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "emsjciwc";
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "1.0.1";
    public static final String EMS_URL = "https://booking.event.example";
}
