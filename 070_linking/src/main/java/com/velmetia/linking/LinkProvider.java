package com.velmetia.linking;

import com.velmetia.obf.processing.TypedAdapter;

/**
 * Link provider for the elements of one class: an element of that class, or one that adapts to
 * it, is turned into a link end by {@link #createLinkFromObject(Object)}.
 * 
 * @param <T> The class of the elements this provider links.
 */
public abstract class LinkProvider<T> extends TypedAdapter<T> {

	@Override
	protected final Class<T> getTargetClass() {
		return getElementClass();
	}

	@Override
	protected final LinkEnd convert(T element) {
		return createLinkFromObject(element);
	}

	/**
	 * @return The class of the elements this provider links.
	 */
	protected abstract Class<T> getElementClass();

	/**
	 * Creates the link end for an element of the element class.
	 * 
	 * @param element The element; null when adapt is called for an object that does not match.
	 * @return The link end, or null if the element cannot be linked.
	 */
	protected abstract LinkEnd createLinkFromObject(Object element);
}
