package com.velmetia.obf.util;

import com.velmetia.diagrams.DiagramGraph;

import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers for comparing diagrams.
 */
public class DiagramUtils {

	private DiagramUtils() {
	}

	/**
	 * Tells whether both arguments denote the same diagram: the same object, or, where one of them
	 * is a proxy, the same URI.
	 */
	public static boolean isSameDiagram(DiagramGraph diagram, DiagramGraph other) {
		if (diagram == other) {
			return true;
		}
		if (diagram == null || other == null) {
			return false;
		}
		if (!diagram.eIsProxy() && !other.eIsProxy()) {
			return false;
		}
		return uriOf(diagram).equals(uriOf(other));
	}

	private static Object uriOf(DiagramGraph diagram) {
		return diagram.eIsProxy() ? ((InternalEObject) diagram).eProxyURI() : EcoreUtil.getURI(diagram);
	}
}
