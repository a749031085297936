package com.velmetia.obf.key;

/**
 * The key a licence was issued under (a trial key, for example).
 */
public interface Key {
}
