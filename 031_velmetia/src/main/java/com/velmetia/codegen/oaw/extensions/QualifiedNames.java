/*
 * Converts qualified names between the "::" and "/" forms; for example, qualify("a::B", "xpt")
 * gives "a/B.xpt".
 */
package com.velmetia.codegen.oaw.extensions;

import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * Provides utility methods for dealing with qualified names.
 */
public class QualifiedNames {

	public static String qualify(String f, String t) {
		return new StringBuilder().append(toSlashes(f)).append('.').append(t).toString();
	}

	public static String toSlashes(String qualifiedName) {
		return qualifiedName.replace("::", "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String toDoubleColons(String qualifiedName) {
		return qualifiedName.replace("/", "::"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String normalizeName(String rawName) {
		return UmlLabPlugin.normalizeQualifiedName(rawName);
	}
}
