/*
 * Plain holder for one entry of the language list, with public fields that the constructor fills
 * from the list's short keys.
 */
package com.alnorel.wordfindlib;

/**
 * A puzzle language of the langs list: its code (v), name (n), server URL (sc), country (c) and
 * derived language (e).
 */
public class Language {

    public String code;
    public String name;
    public String url;
    public String country;
    public String derivedLanguage;

    public Language(String code, String name, String url, String country, String derivedLanguage) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.country = country;
        this.derivedLanguage = derivedLanguage;
    }
}
