package com.velmetia.obf.matching;

/** A failed info on a text element, as the result viewer labels it. */
public interface TextInfo extends TemplateInfo {
}
