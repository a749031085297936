/*
 * Accepts an item when its element, or any ancestor reached through getParent(), has a link whose
 * binding is the very instance given to the constructor.
 */
package com.velmetia.obf.filter;

import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.element.ElementInfo;
import com.velmetia.obf.link.Link2;
import com.velmetia.obf.model.ContainedItem;

import java.util.Iterator;

public class BindingFilter implements Filter<ContainedItem> {

	private final Binding binding;
	public BindingFilter(Binding binding) {
		this.binding = binding;
	}

	@Override
	public boolean accepts(ContainedItem item) {
		ElementInfo element = item.getElementInfo();
		// walk up the element chain and look for a link bound to the binding
		while (element != null) {

			Iterator<Link2> links = element.links();
			while (links.hasNext()) {
				// Comparison is by identity, so an equal but distinct Binding does not match. An
				// item with no element info is rejected.
				if (links.next().getBinding() == binding) {
					return true;
				}
			}
			element = element.getParent();
		}
		return false;
	}
}
