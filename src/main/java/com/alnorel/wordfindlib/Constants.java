/*
 * Fixed build identity values; the controller sends VERSION_CODE with its server requests and
 * compares it with the server's latest version.
 */
package com.alnorel.wordfindlib;

/**
 * The build values, as a BuildConfig class would hold them (ACRA reads this class). They match
 * the manifest.
 */
public final class Constants {
    public static final String APPLICATION_ID = "com.alnorel.wordfind";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
