/*
 * Maps one name string to another and is serializable, so it can be stored with its rules.
 */
package com.velmetia.obf.rules;

import java.io.Serializable;

public interface Transform extends Serializable {
    public String transform(String aName);
}
