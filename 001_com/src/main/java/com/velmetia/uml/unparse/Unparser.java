/*
 * Callers use accepts to pick a renderer and call unparse only on elements it approved.
 */
package com.velmetia.uml.unparse;

import org.eclipse.uml2.uml.NamedElement;

public abstract class Unparser<T extends NamedElement> {
	public abstract boolean accepts(NamedElement t);
	public abstract StringBuffer unparse(T t);
}
