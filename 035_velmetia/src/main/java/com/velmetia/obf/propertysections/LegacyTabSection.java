package com.velmetia.obf.propertysections;

import com.velmetia.properties.ElementPropertySection;

/**
 * Deprecated base type with no members; it adds nothing beyond ElementPropertySection.
 */
@Deprecated
public abstract class LegacyTabSection<T> extends ElementPropertySection<T>
{
}
