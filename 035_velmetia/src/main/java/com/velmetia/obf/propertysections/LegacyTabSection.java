package com.velmetia.obf.propertysections;

import com.velmetia.obf.sections.AbstractPropertySection;

/**
 * Deprecated base type with no members; it adds nothing beyond AbstractPropertySection.
 */
@Deprecated
public abstract class LegacyTabSection<T> extends AbstractPropertySection<T>
{
}
