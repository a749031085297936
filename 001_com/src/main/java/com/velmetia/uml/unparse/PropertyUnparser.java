/*
 * Renders a Property as visibility symbol, name, ": type", then multiplicity in brackets when it
 * is not exactly 1..1, then "= default" when one exists. A property without a type keeps the " : "
 * with nothing after it. unparse casts directly, so accepts must approve the element first.
 */
package com.velmetia.uml.unparse;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.labels.LabelFormatter;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class PropertyUnparser extends Unparser {

	@Override
	public boolean accepts(NamedElement t) {
		if (t != null && (t instanceof Property)) {
			return true;
		}
		return false;
	}

	public StringBuffer describeProperty(Property p) {
		StringBuffer sb = new StringBuffer();
		sb.append(DiagramUtils.toVisibilitySymbol(p.getVisibility()));
		sb.append(" ");
		sb.append(p.getName());
		sb.append(" : ");
		Type t = p.getType();
		if (t != null) {
			sb.append(t.getName());
		}
		if (p.getLower() != 1 || p.getUpper() != 1) {
			sb.append(" [");
			String multiplicityInf = LabelFormatter.formatMultiplicity(p.getLower(),
							p.getUpper());
			sb.append(multiplicityInf);
			sb.append("]");
		}
		if (p.getDefault() != null) {
			sb.append(" = ");
			sb.append(p.getDefault());
		}
		return sb;
	}

	@Override
	public StringBuffer unparse(NamedElement ne) {
		return describeProperty((Property) ne);
	}
}
