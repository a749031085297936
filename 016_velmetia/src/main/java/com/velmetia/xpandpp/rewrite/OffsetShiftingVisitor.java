/*
 * Moves the source positions of syntax elements by the offset that the given text regions yield,
 * while the default traversal walks the whole tree. The region list is copied once at
 * construction, so regions added to it afterwards are ignored.
 */
package com.velmetia.xpandpp.rewrite;

import com.velmetia.text.regions.TextRegion;
import com.velmetia.xpandpp.template.UnparseInfoLookup;

import java.util.List;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;

public class OffsetShiftingVisitor extends XpandppDefaultVisitor {	
	private TextRegion[] replacements;
	
	public OffsetShiftingVisitor(List<TextRegion> changes) {
		replacements = changes.toArray(new TextRegion[changes.size()]);
	}
	
	@Override
	public Object dispatch(ISyntaxElement element, Object context) {
		if (element instanceof SyntaxElement) {
			SyntaxElement syn = (SyntaxElement)element;
			int offset = syn.getStart();
			// The shift is looked up from the start only and applied to both ends; start 40 and
			// end 55 with shift 3 become 43 and 58, keeping the length.
			int shift = UnparseInfoLookup.findUnparseInfo(offset,replacements);
			if (shift != 0) {
				syn.setStart(offset + shift);
				syn.setEnd(syn.getEnd() + shift);
			}
		}
		return super.dispatch(element, context);
	}
}
