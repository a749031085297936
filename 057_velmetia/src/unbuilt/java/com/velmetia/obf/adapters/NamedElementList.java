/*
 * A linked list limited to UML named elements, adding no behaviour of its own.
 */
package com.velmetia.obf.adapters;

import java.util.LinkedList;

import org.eclipse.uml2.uml.NamedElement;

public class NamedElementList<T extends NamedElement> extends LinkedList<T> {

	private static final long serialVersionUID = -7059038932023880762L;
}
