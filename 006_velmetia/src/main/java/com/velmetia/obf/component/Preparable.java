/*
 * Lets a stateful matcher set itself up from a buffer offset before matching.
 */
package com.velmetia.obf.component;

public interface Preparable {
    void prepare(int offset, char[] chars);
}
