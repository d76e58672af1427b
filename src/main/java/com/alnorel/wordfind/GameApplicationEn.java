/*
 * English build of the game application. It passes translation to the session's translator, keeps
 * an empty default language, reads the web client id from string resources and returns a fixed
 * default server address.
 */
package com.alnorel.wordfind;

import com.alnorel.wordfindlib.GameApplication;

public class GameApplicationEn extends GameApplication {
    /**
     * Hides the base class's static "tr" default. Because getDefaultLang returns this empty value,
     * restoreUser's move writes the login back into the same unprefixed preferences file it has
     * just cleared.
     */
    String defaultLang = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public String translate(String text) {
        String s = "";
        try {
            // Returns an empty string when the session has no translator, or when a
            // NullPointerException ends the lookup.
            if (getSession().getTranslator() == null) {
                return "";
            }
            s =  getSession().getTranslator().translate(text);
        } catch (NullPointerException e) {

        }
        return s;
    }

    @Override
    public String getDefaultLang() {
        return defaultLang;
    }

    @Override
    public String getWebClientId() {
        return getString(R.string.default_web_client_id);
    }

    @Override
    public String getDefaultUrl() {
        return "http://en.puzzle-app.example";
    }

}
