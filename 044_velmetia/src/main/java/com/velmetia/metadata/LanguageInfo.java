/*
 * Read-only view of a language's name and enabled flag.
 */
package com.velmetia.metadata;

public interface LanguageInfo extends Reference<LanguageInfo> {

    String getLanguageName();

    boolean isEnabled();

}
