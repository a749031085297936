/*
 * Accepts an item when the target is the item's own element or one of its ancestors, compared by
 * identity.
 */
package com.velmetia.obf.filter;

import com.velmetia.obf.element.Element2;
import com.velmetia.obf.element.ElementInfo;
import com.velmetia.obf.model.ContainedItem;

public class ChainContainsFilter implements Filter<ContainedItem> {

	private final Element2 target;

	public ChainContainsFilter(Element2 target) {
		this.target = target;
	}

	@Override
	public boolean accepts(ContainedItem item) {

		ElementInfo current = item.getElementInfo();
		// A null element info skips the loop, so the item is rejected.
		while (current != null) {
			if (current == target) {
				return true;
			}
			current = current.getParent();
		}
		return false;
	}
}
