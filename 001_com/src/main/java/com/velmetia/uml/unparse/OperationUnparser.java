/*
 * Renders an Operation as a one-line signature: visibility symbol, name, non-out parameters in
 * parentheses, return type, and multiplicity when it is not exactly 1..1. unparse casts without
 * checking, so it is called only for elements that accepts approved. An operation with no listed
 * parameters still gets "( " and " )", giving two spaces inside.
 */
package com.velmetia.uml.unparse;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.labels.LabelFormatter;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Type;

public class OperationUnparser extends Unparser {

	@Override
	public boolean accepts(NamedElement t) {
		if (t != null && (t instanceof Operation)) {
			return true;
		}
		return false;
	}

	public StringBuffer describeOperation(Operation op) {
		StringBuffer sb = new StringBuffer();
		sb.append(DiagramUtils.toVisibilitySymbol(op.getVisibility()));
		sb.append(" ");
		sb.append(op.getName());
		sb.append(" ( ");
		// Records whether any parameter was written, so the trailing separator is cut only then.
		// For a : int and b : String the buffer ends in ", ", and the last 2 characters are
		// deleted.
		boolean args = false;
		for (Parameter p : op.getOwnedParameters()) {
			// Only input parameters are listed in the signature
			if (ParameterDirectionKind.OUT_LITERAL.equals(p.getDirection())
					|| ParameterDirectionKind.RETURN_LITERAL.equals(p
							.getDirection())) {
				continue;
			}
			args = true;
			sb.append(describeParameter(p));
			sb.append(", ");
		}
		if (args) {
			sb.delete(sb.length() - 2, sb.length());
		}
		sb.append(" )");
		// The return type is omitted when it is missing or unnamed.
		if (op.getType() != null && op.getType().getName() != null) {
			sb.append(" : ");
			sb.append(op.getType().getName());
		}
		// Brackets appear only when multiplicity differs from 1..1; for example, lower 0 and upper
		// 1 is printed via formatMultiplicity.
		if (op.getLower() != 1 || op.getUpper() != 1) {
			sb.append(" [");
			String multiplicityInf = LabelFormatter.formatMultiplicity(op.getLower(),
							op.getUpper());
			sb.append(multiplicityInf);
			sb.append("]");
		}
		return sb;
	}

	public StringBuffer describeParameter(Parameter p) {
		StringBuffer sb = new StringBuffer();
		sb.append(p.getName());
		sb.append(" : ");
		Type t = p.getType();
		// A parameter without a type still gets " : " followed by nothing.
		sb.append((t == null) ? "" : t.getName());
		// In a parameter the default comes before the multiplicity, the reverse of
		// PropertyUnparser.
		if (p.getDefault() != null) {
			sb.append(" = ");
			sb.append(p.getDefault());
		}
		if (p.getLower() != 1 || p.getUpper() != 1) {
			sb.append(" [");
			String multiplicityInf = LabelFormatter.formatMultiplicity(p.getLower(),
							p.getUpper());
			sb.append(multiplicityInf);
			sb.append("]");
		}
		return sb;
	}

	@Override
	public StringBuffer unparse(NamedElement ne) {
		return describeOperation((Operation) ne);
	}
}
