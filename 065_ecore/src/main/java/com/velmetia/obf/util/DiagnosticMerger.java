package com.velmetia.obf.util;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;

/**
 * Merges diagnostics into one. A null or OK diagnostic adds nothing.
 */
public final class DiagnosticMerger {

	private DiagnosticMerger() {
	}

	/**
	 * Returns the other one when one of them is null or OK; otherwise a diagnostic holding both as
	 * children, with the message of the first and the highest severity. Merging into a merged
	 * diagnostic adds to it.
	 */
	public static Diagnostic merge(Diagnostic first, Diagnostic second) {
		if (isEmpty(second)) {
			return first;
		}
		if (isEmpty(first)) {
			return second;
		}
		if (first instanceof Merged) {
			((Merged) first).add(second);
			return first;
		}
		Merged merged = new Merged(first);
		merged.add(first);
		merged.add(second);
		return merged;
	}

	/**
	 * Merges the children of the collector: null when it has none, the child itself when it has one.
	 */
	public static Diagnostic mergeAll(Diagnostic collector) {
		Diagnostic result = null;
		for (Diagnostic child : collector.getChildren()) {
			result = merge(result, child);
		}
		return result;
	}

	private static boolean isEmpty(Diagnostic diagnostic) {
		return (diagnostic == null) || (diagnostic.getSeverity() == Diagnostic.OK);
	}

	private static final class Merged extends BasicDiagnostic {
		Merged(Diagnostic first) {
			super(first.getSource(), first.getCode(), first.getMessage(), null);
		}
	}
}
