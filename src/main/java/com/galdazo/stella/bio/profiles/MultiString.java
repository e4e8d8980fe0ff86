/*
 * Serializable text whose get picks a translation for the default locale's language on every call.
 */
package com.galdazo.stella.bio.profiles;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * A text with translations by language code, falling back to the default text.
 */
public class MultiString implements Serializable {
    public String text;
    public Map<String, String> translations;

    public MultiString(String text) {
        this.text = text;
    }

    /**
     * Never returns null: a missing map or language gives text, and a null text gives an empty
     * string.
     */
    public String get() {
        String translated = translations == null ? null : translations.get(Locale.getDefault().getLanguage());
        return translated != null ? translated : text == null ? "" : text;
    }
}
