package com.alnorel.wordfindlib;

/**
 * A puzzle language of the langs list: its code (v), name (n), server URL (sc), country (c) and
 * derived language (e).
 */
public class Language {

    public String code;
    public String name;
    public String url;
    public String locale;
    public String region;

    public Language(String code, String name, String url, String locale, String region) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.locale = locale;
        this.region = region;
    }
}
