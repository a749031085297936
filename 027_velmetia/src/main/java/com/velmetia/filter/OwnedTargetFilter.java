package com.velmetia.filter;

import com.velmetia.obf.element.CodegenElement;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.template.TemplateNode;

import java.util.Iterator;

/**
 * Matches result nodes where an element built from the target template sits in the node's
 * compartment or in any compartment above it.
 */
public class OwnedTargetFilter implements ElementFilter {

	private final TemplateNode target;

	public OwnedTargetFilter(TemplateNode target) {
		this.target = target;
	}

	public boolean containsTarget(final ResultNode c) {
		Compartment ancestor = c.getCompartment();
		while (ancestor != null) {
			Iterator iterator = ancestor.elementIterator();
			while (iterator.hasNext()) {
				// Templates are compared by reference, not by equals.
				if (((CodegenElement) iterator.next()).getTemplate() == target) {
					return true;
				}
			}
			ancestor = ancestor.getParent();
		}
		return false;
	}

	@Override
	public boolean matches(Object elem) {
		// Non-ResultNode elements fail the cast with a ClassCastException.
		return containsTarget((ResultNode) elem);
	}

}
