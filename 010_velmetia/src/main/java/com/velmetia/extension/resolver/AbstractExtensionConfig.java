/*
 * Extends lazy resolution so that one config can draw on several configuration elements: the
 * primary element plus a lazily created list of extras. getAllElements merges them with the
 * primary first. resolveFromElements instantiates from the first element that names the class
 * attribute. copy gives each copy its own list, while the element objects themselves stay shared.
 */
package com.velmetia.extension.resolver;

import com.velmetia.features.FeatureAccessModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractExtensionConfig<T> extends LazyExtension<T> {

	/**
	 * Null until getElements first creates it; the other methods treat null as empty.
	 */
	private List<IConfigurationElement> elements;

	public AbstractExtensionConfig(IConfigurationElement element) {
		super(element);
	}

	public List<IConfigurationElement> getElements() {
		if (elements == null) {
			elements = new ArrayList<IConfigurationElement>(3);
		}
		return elements;
	}

	/**
	 * With no extras it returns a singleton of the primary, or an empty list; with no primary it
	 * returns the internal list itself; otherwise it builds a new list with the primary first.
	 */
	public List<IConfigurationElement> getAllElements() {
		if (elements == null || elements.isEmpty()) {
			return element == null ? Collections.<IConfigurationElement> emptyList() : Collections.singletonList(this.element);
		}

		if (element == null) {
			return elements;
		}

		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		result.add(element);
		result.addAll(elements);
		return result;
	}

	/**
	 * Search order is the primary element, then the extras in insertion order; if none carries a
	 * value, it falls back to the primary element.
	 */
	protected Object resolveFromElements(FeatureAccessModule featureAccess, String classAttribute) throws CoreException {
		if (getAttributeValue(element, classAttribute) != null) {
			return createInstance(featureAccess, element, classAttribute);
		}

		if (elements != null) {
			for (IConfigurationElement current : elements) {
				if (getAttributeValue(current, classAttribute) != null) {
					return createInstance(featureAccess, current, classAttribute);
				}
			}
		}

		return createInstance(featureAccess, element, classAttribute);
	}

	/**
	 * The cast holds because copyLazy clones the same runtime class and resets its state; the new
	 * ArrayList keeps additions to the copy out of the original.
	 */
	protected AbstractExtensionConfig<T> copy() {
		AbstractExtensionConfig<T> result = (AbstractExtensionConfig<T>) super.copyLazy();
		if (elements != null) {
			result.elements = new ArrayList<IConfigurationElement>(elements);
		}

		return result;
	}

	@Override
	protected LazyExtension<T> copyLazy() {
		return copy();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
