package com.velmetia.obf.inlining;

import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.visitor.LayoutVisitor;

/**
 * The last step of the translator's chain, put after the assignment inliner. Its one caller shows
 * no rewriting of its own: it walks a template's body as the layout visitor does.
 */
public class Trailer extends LayoutVisitor<BaseSetContainer>
{
}
