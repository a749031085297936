/*
 * Turns a named element into text by asking an ordered list of unparsers and using the first one
 * that accepts it. The constructor keeps the argument order. When no unparser accepts the element,
 * the failure is logged and null is returned.
 */
package com.velmetia.uml.unparse;

import com.velmetia.logging.UmlLabLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.uml2.uml.NamedElement;

public abstract class CompositeUnparser {

	private List<Unparser<? extends NamedElement>> unparsers;

	public CompositeUnparser(Unparser<? extends NamedElement>... unparsers) {
		this.unparsers = new ArrayList<Unparser<? extends NamedElement>>();
		for (Unparser unparser : unparsers) {
			this.unparsers.add(unparser);
		}
	}

	public StringBuffer unparse(NamedElement ne) {
		// The first unparser accepting the element handles it
		for (Unparser up : unparsers) {
			if (up.accepts(ne)) {
				return up.unparse(ne);
			}
		}
		// The new exception only supplies a stack trace for the log; callers receive null and must
		// handle it.
		UmlLabLogger.getInstance().log("could not unparse",
						new IllegalStateException());
		return null;
	}
}
