/*
 * Immutable holder of a language name and enabled flag, both set once in the constructor.
 */
package com.velmetia.metadata.impl;

import com.velmetia.metadata.LanguageInfo;

public class LanguageInfoImpl implements LanguageInfo {

    private final String languageName;
    private final boolean enabled;

    public LanguageInfoImpl(String languageName, boolean enabled) {
        super();
        this.languageName = languageName;
        this.enabled = enabled;
    }

    public LanguageInfo asLanguageInfo() {
        return this;
    }

    @Override
    public LanguageInfo getValue() {
        return asLanguageInfo();
    }

    @Override
    public String getLanguageName() {
        return languageName;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
