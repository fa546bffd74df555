/*
 * Holds one text per language code and returns the text for the requested language, falling back
 * to the "en" entry.
 */
package com.meltetro.commons.polls;

import java.util.HashMap;
import java.util.Map;

public class Translatable {
    private Map<String, String> texts = new HashMap<>();

    public String getText(String lang) {
    	// A null map returns null, as does a language that has no entry when there is no English
    	// entry either.
    	if (texts == null) {
    		return null;
    	}
        String text = texts.get(lang);
        // Always get english text if no other text works
        return text == null ? texts.get("en") : text;
    }
    
    public Map<String, String> getTexts() {
        return texts;
    }
    
    public void setTexts(Map<String, String> texts) {
        this.texts = texts;
    }
}
