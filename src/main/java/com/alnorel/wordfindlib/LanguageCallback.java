/*
 * Receives the languages that ServerMessageHandler.handleLanguages parses from a response.
 */
package com.alnorel.wordfindlib;

import java.util.ArrayList;

public interface LanguageCallback {
	void onLanguagesLoaded(ArrayList<Language> languages);
}
