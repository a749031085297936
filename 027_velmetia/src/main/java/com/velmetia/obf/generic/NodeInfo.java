package com.velmetia.obf.generic;

import com.velmetia.obf.matching.TemplateInfo;

/** A failed info on any other template element, as the result viewer labels it. */
public interface NodeInfo extends TemplateInfo {
}
