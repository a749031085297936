package com.velmetia.obf.matching;

/** A failed info on an argument, as the result viewer labels it. */
public interface ArgumentInfo extends TemplateInfo {
}
