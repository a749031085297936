package com.velmetia.obf.nodes;

import com.velmetia.expressions.Literal;

/** A reference of a template, as the result viewer labels it: its identifier. */
public interface ReferenceNode {

	Literal getIdentifier();
}
