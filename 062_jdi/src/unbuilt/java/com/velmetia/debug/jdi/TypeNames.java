/*
 * Static helpers that pull type arguments out of generic type names and look up class handlers.
 * Argument extraction works on the text between the first '<' and the last '>'. Handler lookup
 * asks the root handler's factory first and falls back to its feature access module.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeNames {

	/**
	 * Immutable name pair; setValue ignores its argument and returns null.
	 */
	private static final class NamePair implements
			Map.Entry<String, String> {
		private final String key;
		private final String value;

		private NamePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return this.key;
		}

		public String getValue() {
			return this.value;
		}

		public String setValue(String value) {
			return null;
		}
	}

	/**
	 * Greedy group: Map<String,List<Integer>> gives String,List<Integer>.
	 */
	private static final Pattern genericArgPattern = Pattern
			.compile(".*?<(.*)>.*?");
	/**
	 * Group 1 is greedy, so it ends at the last comma, which is not always the comma that
	 * separates the two arguments; the pair is rejoined and split again below.
	 */
	private static final Pattern genericPairPattern = Pattern
			.compile(".*?<(.*),(.*)>.*");

	/**
	 * Returns the first comma not enclosed in angle brackets, or -1 if there is none. For example,
	 * String,List<A,B> gives 6.
	 */
	private static int topLevelComma(String args) {
		int depth = 0;
		for (int i = 0; i < args.length(); i++) {
			char c = args.charAt(i);
			if (c == '<')
				depth++;
			else if (c == '>')
				depth--;
			else if (c == ',' && depth == 0)
				return i;
		}
		return -1;
	}

	public static String extractTypeArgument(String typeName) {
		Matcher matcher = genericArgPattern.matcher(typeName);
		if (matcher.find())
			return matcher.group(1);
		return null;
	}

	public static Map.Entry<String, String> extractTypeArgumentPair(
			String typeName) {
		Matcher matcher = genericPairPattern.matcher(typeName);
		if (matcher.find()) {
			// For Map<String,Map<A,B>> the groups are String,Map<A and B>; rejoining gives
			// String,Map<A,B>, which splits into key String and value Map<A,B>. A name without a
			// comma does not match and yields null.
			String args = matcher.group(1) + "," + matcher.group(2);
			int comma = topLevelComma(args);
			if (comma < 0)
				return null;
			String key = args.substring(0, comma);
			String value = args.substring(comma + 1);
			return new NamePair(key, value);
		}
		return null;
	}
	
	public static ClassHandler findClassHandler(ClassHandler root, String typeName) {
		try {
			// The factory is asked first, and a null answer falls back to the feature access
			// module; a ClassNotFoundException from either lookup becomes an unchecked
			// InvocationException.
			ClassHandler classHandler = root.getClassHandlerFactory()
					.getClassHandler(typeName);
			if (classHandler == null)
				classHandler = root.getFeatureAccessModule()
						.getClassHandler(typeName);
			return classHandler;
		} catch (ClassNotFoundException e) {
			throw new InvocationException(e);
		}
	}
}
