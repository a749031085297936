package com.velmetia.obf.nodes;

import com.velmetia.expressions.Literal;

/** An argument of a template, as the result viewer labels it: its identifier. */
public interface ArgumentNode {

	Literal getIdentifier();
}
