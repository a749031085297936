/*
 * Describes qualified names either by a fixed separator or by argument positions in a method call.
 * The positional form is a prototype: createConvention reads the separator and count from the
 * variable's arguments and returns a fixed instance with both indices at -1. createComponent maps
 * the marker NO_CHAR to the whitespace rule and any other separator to a
 * QualifiedIdentifierMatcher with the count.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.QualifiedIdentifierMatcher;
import com.velmetia.grammar.matcher.WhitespaceRule;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;

public class QualifiedNameConvention extends Convention implements ContentConvention, ConventionFactory
{
	private static final long serialVersionUID = 1L;

	/**
	 * Marks "no separator". Because it is the character '0', an explicit '0' separator is treated
	 * the same way.
	 */
	private static final char NO_CHAR='0';
	public static final char SEPARATOR = '.';
	private final int separatorIndex;
	/**
	 * A value of -1 in either index means the value is fixed rather than read from an argument.
	 */
	private final int countIndex;

	private final char separatorChar;
	private final int count;

	public QualifiedNameConvention() {
		this(SEPARATOR);
	}

	public QualifiedNameConvention(char separator) {
		this(separator, 1, -1, -1);
	}

	public QualifiedNameConvention(int separatorIndex, int countIndex) {
		// The separator stays NO_CHAR here; createConvention supplies the real one.
		this(NO_CHAR, 1, separatorIndex, countIndex);
	}

	private QualifiedNameConvention(char separator, int count, int separatorIndex, int countIndex) {
		this.separatorChar = separator;
		this.separatorIndex = separatorIndex;
		this.countIndex = countIndex;
		this.count = count;
	}

	@Override
	public Component createComponent(Template template) {
		return separatorChar == NO_CHAR ? WhitespaceRule.instance : new QualifiedIdentifierMatcher(this.separatorChar, this.count);
	}

	@Override
	public Convention createConvention(Variable var) {
		char separator = resolveSeparator(var);
		int count = resolveCount(var);

		return new QualifiedNameConvention(separator, count, -1, -1);
	}

	private char resolveSeparator(Variable var) {
		char result;
		if (separatorIndex == -1) {
			result = separatorChar;
		} else {
			String value = readArgument(var, separatorIndex);
			// An unreadable argument yields NO_CHAR, so the resolved convention falls back to the
			// whitespace rule.
			result = value != null ? value.charAt(0) : NO_CHAR;
		}
		return result;
	}

	private int resolveCount(Variable var) {
		int result;
		if (countIndex == -1) {
			result = count;
		} else {
			String value = readArgument(var, countIndex);
			// A missing argument defaults to 1. A one-character string such as "x" reaches
			// parseInt and throws NumberFormatException.
			result = value != null ? Integer.parseInt(value) : 1;
		}
		return result;
	}

	private String readArgument(Variable var, int index) {
		String result = null;
		// Two argument forms are accepted. One is a string literal made of exactly one
		// one-character text child, so "." gives "." and "::" gives null. The other is a number
		// literal, returned as its number's string form.
		if (var instanceof Method) {
			Method m = (Method)var;
			Expressible expr = m.getParameterAt(index);
			if (expr instanceof StringValueNode) {
				StringValueNode stringValueNode = (StringValueNode)expr;
				if (stringValueNode.getChildCount() == 1
					&& stringValueNode.getFirstChild() instanceof TextNode) {
					TextNode child = (TextNode)stringValueNode.getFirstChild();
					if (child.getLiteral().length() == 1) {
						result = child.getLiteral();
					}
				}
			} else if (expr instanceof NumberLiteral) {
				NumberLiteral numberLiteral = (NumberLiteral)expr;
				result = String.valueOf(numberLiteral.getNumber());
			}
		}

		if(result == null) {
			// var.findLanguage() must be non-null when the error is reported.
			String description = var.findLanguage().getDisplayName();
			ErrorReporter.getInstance().report(GeneratorMessage.UNSUPPORTED_QUALIFIED_NAME_, new Object[] { var, description, index } );
		}

		return result;
	}

	public char getSeparator() {
		return this.separatorChar;
	}

	@Override
	public String describe() {
		StringBuilder buf = new StringBuilder();
		// A fixed separator '.' gives ".", while separatorIndex 0 gives true, ",0".
		if(this.separatorIndex == -1) {
			buf.append('"');
			buf.append(this.separatorChar);
			buf.append('"');
		} else {
			buf.append("true, \",");
			buf.append(this.separatorIndex);
			buf.append('"');
		}
		return buf.toString();
	}

}
