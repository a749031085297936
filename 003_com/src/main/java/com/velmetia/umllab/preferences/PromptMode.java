/*
 * A three-way choice read from a preference by constant name. get parses the stored string; if
 * that is missing or not a constant, it falls back to getDefault. getDefault parses the default
 * string and finally falls back to prompt.
 */
package com.velmetia.umllab.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public enum PromptMode {

    prompt,
    always,
    never;

    public static PromptMode get(IPreferenceStore preferences, String preferenceName) {

        PromptMode mode = parse(preferences.getString(preferenceName));
        return (mode == null) ? getDefault(preferences, preferenceName) : mode;
    }

    public static PromptMode getDefault(IPreferenceStore preferences, String preferenceName) {

        PromptMode mode = parse(preferences.getDefaultString(preferenceName));
        // fallback in case the default string is null or contains invalid value
        return (mode == null) ? prompt : mode;
    }

    private static PromptMode parse(String value) {

        if (value == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive, so "Always" is rejected and leads to the fallback.
            return valueOf(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

}
