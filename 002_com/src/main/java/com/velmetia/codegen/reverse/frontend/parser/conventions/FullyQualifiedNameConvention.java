/*
 * Configuration for qualified names: a separator, an identifier-part pattern and an enabled flag,
 * each set through a setter. configure must run after setPattern and setSeparator, because it
 * builds the lookup table that getIdentifierPartTable hands out. createComponent passes this
 * object itself to QualifiedNameMatcher.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.QualifiedNameMatcher;
import com.velmetia.obf.ast.Template;

import java.util.regex.Pattern;

public class FullyQualifiedNameConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;

	private boolean enabled;

	private char separator;

	private String pattern;

	/**
	 * Null until configure runs; the index is a character code from 0 to 255.
	 */
	private boolean[] identifierPartTable;

	@Override
	public Component createComponent(Template template) {
		return new QualifiedNameMatcher(this);
	}

	public void configure() {
		Pattern ptn = Pattern.compile(this.pattern);
		this.identifierPartTable = new boolean[256];

		for(int i = 0; i < 256; ++i) {
			// Each character is tested alone with matches(), so the pattern "[A-Za-z0-9_]" marks
			// 'a' true and '.' false.
			if (ptn.matcher(String.valueOf((char)i)).matches()) {
				this.identifierPartTable[i] = true;
			} else {
				this.identifierPartTable[i] = false;
			}
		}

		// The separator must be below 256 to index the table. If the separator matches the
		// pattern, the exception is thrown after the table has already been replaced.
		if (this.identifierPartTable[this.separator]) {
			throw new IllegalStateException("Error: The separator must not be a valid char for an identifier part!");
		}
	}

	public boolean[] getIdentifierPartTable() {
		return this.identifierPartTable;
	}

	public void setSeparator(char s) {
		this.separator = s;
	}

	public void setPattern(String p) {
		this.pattern = p;
	}

	public void setEnabled(boolean e) {
		this.enabled = e;
	}

	public char getSeparator() {
		return this.separator;
	}

	public String getPattern() {
		return this.pattern;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

}
