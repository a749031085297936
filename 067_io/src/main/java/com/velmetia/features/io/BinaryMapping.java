package com.velmetia.features.io;

import java.util.List;

/**
 * Represents a binary mapping.
 */
public interface BinaryMapping {

    /**
     * Will put a value into custom build index
     */
    void put(long index, String value);

    /**
     * @return A list of all strings which are repeated in the binary format
     */
    List<String> getRepeatingStrings();
}
