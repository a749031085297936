package com.velmetia.obf.viewers;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;

/**
 * Labels model elements shown below a root namespace.
 */
public class ElementLabelProvider extends ObjectLabelProvider {

	protected final Namespace root;

	public ElementLabelProvider(Namespace root) {
		this.root = root;
	}

	/** Each object is the element itself. */
	@Override
	protected Element toElement(Object element) {
		return (Element) element;
	}
}
