package com.velmetia.diagrams.search;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Matches the texts of an element against a typed pattern: a prefix, where '*' stands for any
 * text and '?' for one character (case is ignored), or camel case, where each capital letter of
 * the pattern starts a word of the text ("NDW" or "NeDiWi" matches "NewDiagramWizard").
 */
public class TextMatcher {

	/**
	 * One text of an element that the pattern is matched against.
	 */
	public static abstract class Column<T> {
		public abstract String getText(T element);
	}

	private final List<Column<?>> columns;
	private Pattern wildcard;
	private String camelCase;

	/**
	 * Without columns the element's name is matched, or its string form when it has no name.
	 */
	public TextMatcher(String pattern, List<Column<?>> columns) {
		this.columns = columns == null ? Collections.<Column<?>> emptyList() : columns;
		setPattern(pattern);
	}

	public void setPattern(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		regex.append(".*");
		wildcard = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		camelCase = pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0 && !pattern.equals(pattern.toLowerCase())
				? pattern : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean matches(Object element) {
		if (columns.isEmpty()) {
			String text = element instanceof NamedElement ? ((NamedElement) element).getName() : String.valueOf(element);
			return matchesText(text);
		}
		for (Column column : columns) {
			if (matchesText(column.getText(element))) {
				return true;
			}
		}
		return false;
	}

	private boolean matchesText(String text) {
		if (text == null) {
			return false;
		}
		return wildcard.matcher(text).matches() || (camelCase != null && matchesCamelCase(camelCase, text));
	}

	/**
	 * Each capital letter of the pattern must start a word of the text (a capital letter there),
	 * in order; the other letters of the pattern continue the word they follow.
	 */
	static boolean matchesCamelCase(String pattern, String text) {
		return matchesCamelCase(pattern, 0, text, 0);
	}

	private static boolean matchesCamelCase(String pattern, int from, String text, int t) {
		for (int p = from; p < pattern.length(); p++) {
			char c = pattern.charAt(p);
			if (p > 0 && Character.isUpperCase(c)) {
				// skip to the next word start that begins with this letter
				do {
					t++;
					while (t < text.length() && !Character.isUpperCase(text.charAt(t))) {
						t++;
					}
				} while (t < text.length() && text.charAt(t) != c);
				if (t >= text.length()) {
					return false;
				}
				return matchesCamelCase(pattern, p + 1, text, t) || matchesCamelCase(pattern, p, text, t);
			} else if (p == 0 ? t >= text.length() || Character.toLowerCase(text.charAt(0)) != Character.toLowerCase(c)
					: ++t >= text.length() || text.charAt(t) != c) {
				return false;
			}
		}
		return true;
	}
}
