/*
 * Contract for breaking a text into string pieces; PatternSplitter implements it.
 */
package com.velmetia.language;

import java.util.List;

public interface Splitter {

    public List<String> split(String text);

}
