package com.velmetia.emf.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

/**
 * String-based utility operations on UML and Ecore model elements.
 */
public class NameUtils {

	/**
	 * Non-letters are ignored, so "a.b1" and the empty string give true, while "a.B" gives false.
	 */
	public static boolean isLowerCaseOnly(String mixed) {
		boolean result = true;
		for (Character letter : mixed.toCharArray()) {
			if ((Character.isLetter(letter)) && (Character.isUpperCase(letter))) {
				result = false;
				break;
			}
		}
		return result;
	}

	public static String normalizeColons(String qualifiedName) {
		// turn each single colon into a double colon, for example A:B becomes A::B;
		// colons that have a colon next to them are left as they are
		if (qualifiedName.contains(":")) {
			String theName = qualifiedName;
			StringBuilder scrubby = new StringBuilder(qualifiedName);
			// j + 1 is the current character's position in the builder, which runs one ahead for
			// each inserted colon. The first and last characters are never examined, so a single
			// colon in either place stays single.
			for (int i = 1, j = 0; i < theName.length() - 1; i++, j++) {
				char before = theName.charAt(i - 1);
				char here = theName.charAt(i);
				char after = theName.charAt(i + 1);
				if ((here == ':') && (before != ':') && (after != ':')) {
					scrubby.insert(j + 1, ':');
					j++;
				}
			}
			qualifiedName = scrubby.toString();
		}
		return qualifiedName;
	}

	/**
	 * Splits a qualified name into its segments at the occurrences of the default namespace separator (<tt>::</tt>).
	 * 
	 * @param qualifiedName the qualified name to split
	 * @return the segments of the qualified name, in order and in source case
	 */
	public static List<String> splitOnDoubleColon(String qualifiedName) {
		return split(qualifiedName, "::");
	}

	/**
	 * Splits a qualified name into segments by using a specific <tt>separator</tt> string. Case is preserved on the
	 * segments returned.
	 * 
	 * @param qualifiedName the qualified name to split
	 * @param separator the separator at which to parse <tt>qualifiedName</tt>
	 * @return the qualified name's segments, in order and in source case
	 */
	public static List<String> split(String qualifiedName, String separator) {
		List<String> result = new ArrayList<String>();
		String name = qualifiedName;

		// Null or empty input gives an empty list. A trailing separator gives a trailing empty
		// segment: "a::" gives ["a", ""].
		if ((name == null) || (name.length() == 0)) {
			return result;
		}

		while (name.contains(separator)) {
			String segment = name.substring(0, name.indexOf(separator));
			name = name.substring(name.indexOf(separator) + separator.length());

			result.add(segment);
		}
		result.add(name);
		return result;
	}

	/**
	 * Returns the part of a qualified name after its last '.' or ':'; an empty string if the name ends with a
	 * separator.
	 * 
	 * @param qualifiedName a qualified name whose last segment is to be returned
	 * @return the last segment
	 */
	public static String lastSegment(String qualifiedName) {
		String result; // the segment returned
		// The index is -1 when neither separator occurs; otherwise the later one wins, so "a.b::C"
		// gives "C".
		int index = Math.max(qualifiedName.lastIndexOf('.'), qualifiedName.lastIndexOf(':'));
		if (index >= 0) {
			result = qualifiedName.substring(index + 1);
		} else {
			result = qualifiedName;
		}
		return result;
	}

	/**
	 * Queries whether the supplied name/element naming <tt>pattern</tt> contains a qualified separator, implying that
	 * an algorithm such as filtering should search against qualified naming information.
	 * 
	 * @param pattern the name pattern to inspect
	 * @return if the supplied <tt>pattern</tt> contains a package/namespace separator (either Java or Ecore
	 * conventions)
	 */
	public static boolean containsSeparator(String pattern) {
		boolean result = false;
		if (pattern == null) {
			result = false;
		} else {
			if (pattern.contains(".")) {
				result = true;
			} else {
				if (pattern.contains(":")) {
					result = true;
				}
			}
		}
		return result;
	}

	public static String simpleName(String qualifiedName) {
		String result; // the segment returned
		int index = Math.max(qualifiedName.lastIndexOf('.'), qualifiedName.lastIndexOf(':'));
		// Unlike lastSegment, a trailing separator returns the whole name: "a.b." stays "a.b.",
		// while "Foo.java" gives "java".
		if ((index >= 0) && (index < qualifiedName.length() - 1)) {
			result = qualifiedName.substring(index + 1);
		} else {
			result = qualifiedName;
		}
		return result;
	}

	/**
	 * Returns the specified UML element name with all namespace separators '.' converted to '::'.
	 * 
	 * @param name the name to convert
	 * 
	 * @return the name with converted namespace separators
	 */
	public static String toColonPath(String name) {
		return name.replaceAll("\\.", "::");
	}

	/**
	 * Returns the specified UML element name with all namespace separators '::' converted to '.'.
	 * 
	 * @param name the name to convert
	 * 
	 * @return the name with converted namespace separators
	 */
	public static String toDotPath(String name) {
		return name.replaceAll("::", "\\.");
	}

	/**
	 * Normalizes a UML name: separators become '::' and a trailing '::' is removed.
	 */
	public static String normalizeUmlName(String text) {
		String result;
		// Order matters: dots become '::' first, then single colons are doubled, then one trailing
		// '::' is cut. "a.b:c." becomes "a::b:c::", then "a::b::c::", then "a::b::c".
		result = toColonPath(text);
		result = normalizeColons(result);
		if (result.endsWith("::")) {
			result = result.substring(0, result.length() - "::".length());
		}
		return result;
	}

	public static String stripPackagePrefix(String qualifiedName, org.eclipse.uml2.uml.Package pkg) {
		String result = qualifiedName;

		String pkgName = pkg.getName();
		// Stripping happens only when the text starts with this package's own name followed by
		// '::'; any other prefix is kept.
		if (result.startsWith(pkgName + "::")) {
			result = stripNamespacePrefix(result);
		}

		return result;
	}

	public static String stripNamespacePrefix(String qualifiedName) {
		String result = qualifiedName;
		int ix = result.indexOf(":");
		// A leading colon (index 0) leaves the name unchanged. Otherwise the first segment and up
		// to two colons are removed: "A::B::C" gives "B::C" and "A:B" gives "B".
		if (ix > 0) {
			result = result.substring(ix + 1);
			if (result.startsWith(":")) {
				result = result.substring(1);
			}
		}
		return result;
	}

	public static boolean isEmpty(String text) {
		return (text == null) || (text.length() == 0);
	}

	/** The '::'-delimited qualified name of this NamedElement without its outermost namespace. */
	public static String getQualifiedName(NamedElement that) {
		String name = that.getName();
		if (UML2Util.isEmpty(name)) {
			return null;
		}

		StringBuffer qualifiedName = new StringBuffer(name);

		// Namespaces come innermost first, and each is inserted in front; the last one is skipped.
		// For class A in package p in model M this gives "p::A". Any unnamed namespace other than
		// the outermost yields null.
		Iterator<Namespace> i = that.allNamespaces().iterator();

		while (i.hasNext()) {
			Namespace namespace = i.next();
			// the outermost namespace is left out
			if (!i.hasNext()) {
				break;
			}

			String namespaceName = namespace.getName();
			if (UML2Util.isEmpty(namespaceName)) {
				return null;
			}
			qualifiedName.insert(0, "::");
			qualifiedName.insert(0, namespaceName);
		}

		return qualifiedName.toString();
	}

}
