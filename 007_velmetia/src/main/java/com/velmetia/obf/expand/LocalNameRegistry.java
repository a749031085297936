package com.velmetia.obf.expand;

import com.velmetia.ast.Variable;

import java.util.LinkedHashSet;
import java.util.Set;

public class LocalNameRegistry {

	/**
	 * Set that stores the names already handed out
	 */
	private final Set<String> usedNames = new LinkedHashSet<String>();

	/**
	 * Creates a new local {@link Variable}, generating a name for it.
	 * 
	 * @param target
	 *            a {@link String} containing a representation of the expression
	 *            to be treated as a local
	 * @return a new {@link Variable} representing the local name
	 * @see #createNamedLocal(String, String)
	 */
	public Variable createLocal(final String target) {
		return createNamedLocal("localFor_", target);
	}

	/**
	 * Creates a new local {@link Variable} for the target expression.
	 * 
	 * @param string
	 *            a {@link String} containing a string which will prefix the
	 *            resulting name
	 * @param target a {@link String} containing the expression which is going to
	 *            be used as local
	 * @return a new {@link Variable} representing the local name
	 */
	public Variable createNamedLocal(final String string,
			final String target) {
		final String uniqueName = uniqueName(string, target);
		final Variable localDef = new Variable();
		localDef.setName(uniqueName);
		return localDef;
	}

	/**
	 * Builds a sanitized name from prefix and target that has not been handed
	 * out before and registers it.
	 * 
	 * @param string
	 *            the prefix of the name
	 * @param target
	 *            the expression the name is built from
	 * @return the unique name
	 */
	public String uniqueName(final String string, final String target) {
		// Sanitizing comes first so collisions are checked on the final form. Prefix localFor_ and
		// target a.b give localFor_a_b, then localFor_a_b0 and localFor_a_b1 on later calls.
		final String sanitized = sanitize(string + target);

		int index = 0;
		String postfix = sanitized;
		while (usedNames.contains(postfix)) {
			postfix = sanitized + index++;
		}
		usedNames.add(postfix);
		return postfix;
	}

	/**
	 * Replaces operators by words and all other non alphanumeric characters by
	 * underscores.
	 * 
	 * @param string
	 *            the text to sanitize
	 * @return the sanitized text
	 */
	private String sanitize(final String string) {
		// Two-character operators are replaced before their one-character prefixes, so <= becomes
		// _le_ rather than _lt_ followed by =.
		String sanitizedString = string.replace("==", "_eq_")
				.replace("||", "_or_").replace("!=", "_ne_")
				.replace("<=", "_le_").replace("<", "_lt_")
				.replace(">=", "_ge_").replace("!", "_not_");
		sanitizedString = sanitizedString.replaceAll("[^a-zA-Z0-9]", "_");
		// Collapses runs, so a == b becomes a_eq_b.
		sanitizedString = sanitizedString.replaceAll("_+", "_");

		return sanitizedString;
	}

	/**
	 * Clean existing local names
	 */
	public void reset() {
		// Earlier names can be handed out again afterwards.
		this.usedNames.clear();
	}
}
