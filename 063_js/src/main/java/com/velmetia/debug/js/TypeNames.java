/*
 * Static helpers that pull type arguments out of generic type names and resolve class handlers for
 * type names. The parsers work on source-style names such as "java.util.Map<K,V>", using regular
 * expressions and a bracket-depth scan.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeNames {
	/**
	 * The group is greedy from the first '<' to the last '>', so "List<Map<A,B>>" yields
	 * "Map<A,B>" with the inner brackets kept.
	 */
	private static final Pattern genericPattern = Pattern.compile( ".*?<(.*)>.*?");
	/**
	 * Splits at the last comma not inside nested brackets: "Map<java.lang.String,java.lang.Integer>"
	 * gives "java.lang.String" and "java.lang.Integer".
	 */
	private static final Pattern pairPattern = Pattern.compile( ".*?<(.*)>.*");

	public static String getGenericArgument(String fullTypeName) {
		Matcher matcher = genericPattern.matcher(fullTypeName);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	public static Map.Entry<String, String> splitTypeArguments(String pairTypeName) {
		Matcher matcher = pairPattern.matcher(pairTypeName);
		if (matcher.find()) {
			String arguments = matcher.group(1);
			// Null when the arguments hold no comma outside brackets, as with a single-argument
			// type.
			int comma = lastTopLevelComma(arguments);
			if (comma < 0) {
				return null;
			}
			String key = arguments.substring(0, comma);
			String value = arguments.substring(comma + 1);
			return new NamePair(key,value);
		} else {
			return null;
		}
	}

	private static int lastTopLevelComma(String arguments) {
		int depth = 0;
		// Scanning from the right, '>' opens a level and '<' closes it: in "String,List<Integer>"
		// the comma at index 6 is the only one at depth 0.
		for (int i = arguments.length() - 1; i >= 0; i--) {
			char c = arguments.charAt(i);
			if (c == '>') {
				depth++;
			} else if (c == '<') {
				depth--;
			} else if (c == ',' && depth == 0) {
				return i;
			}
		}
		return -1;
	}

	private static final class NamePair implements Map.Entry {
			private final String key;
			private final String value;

			private NamePair(String key, String value) {
				this.key = key;
				this.value = value;
			}

			public String keyName() {
				return key;
			}

			public String valueName() {
				return value;
			}

			/**
			 * Entries are fixed: setValue changes nothing and returns null.
			 */
			public String trySetValue(String value) {
				return null;
			}


			@Override
			public Object getKey() {
				return keyName();
			}

			@Override
			public Object setValue(Object nameAsObject) {
				return trySetValue((String) nameAsObject);
			}

			@Override
			public Object getValue() {
				return valueName();
			}
		}

	/** Looks the type up in the originator's factory first, then in its feature access module. */
	public static ClassHandler findClassHandler(ClassHandler originator, String typeName) {
		try {
			ClassHandler handler = originator.getClassHandlerFactory().getClassHandler(typeName);
			if (handler == null) {
				handler = originator.getFeatureAccessModule().getClassHandler(typeName);
			}

			return handler;
		} catch (ClassNotFoundException e) {
			// If neither lookup finds the type, the result is null; a ClassNotFoundException
			// becomes an unchecked InvocationException.
			throw new InvocationException(e);
		}
	}
}
