package com.velmetia.obf.matching;

/** A failed info on a span of text elements, as the result viewer labels it. */
public interface TextSpanInfo extends TemplateInfo {
}
