/*
 * Adds recording to RegionRewriter's traversal: every dispatch is routed through collect, which
 * appends matching elements before delegating, so a parent is recorded before its children.
 * Elements are not deduplicated, so one dispatched twice appears twice, and getElements gives a
 * read-only view of the live list.
 */
package com.velmetia.xpandpp.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.xpandpp.ast.XpandppSyntaxElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * A RegionRewriter that also records, in visit order, every XpandppSyntaxElement passed to
 * dispatch.
 */
public class ElementCollector extends RegionRewriter  {
	private final List<XpandppSyntaxElement> elements;
	
	public ElementCollector(CodeGenOptions options) {
		super(options);
		elements = new ArrayList<XpandppSyntaxElement>();
	}
	
	public List<XpandppSyntaxElement> getElements() {
		return Collections.unmodifiableList(elements);
	}
	
	public Object collect(ISyntaxElement element, ISyntaxElement reference) {
		if (element instanceof XpandppSyntaxElement) {
			elements.add((XpandppSyntaxElement)element);
		}
		return super.dispatch(element, reference);
	}
	
	@Override
	public Object dispatch(ISyntaxElement element, ISyntaxElement context) {
		return collect(element,context);
	}
}
