/*
 * Describes a name split into segments by a separator character and turns it into a matcher: a
 * SegmentMatcher for a real separator, or a line-whitespace matcher when the separator equals the
 * NO_SEPARATOR sentinel. As a factory, an instance built with argument indexes reads the separator
 * and count from those positions of a method call's arguments. It then returns a new instance with
 * those values fixed. An index of -1 means the value the factory already holds is used instead.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.ast.Constant;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.LineWhitespaceMatcher;
import com.velmetia.obf.matcher.SegmentMatcher;
import com.velmetia.codegen.reverse.messages.TemplateErrorCode;
import com.velmetia.obf.model.ConnectionGroup;
import com.velmetia.obf.report.MessageLog;

public class QualifiedNameConvention extends ContentConvention2 implements ContentConvention, ConventionFactory {
    private static final long serialVersionUID = 1L;
    /**
     * The sentinel is the character '0', so a literal "0" separator argument, or a failed read,
     * also selects the whitespace matcher.
     */
    private static final char NO_SEPARATOR = '0';
    public static final char DEFAULT_SEPARATOR = '.';

    private final char separatorChar;
    private final int count;

    private final int separatorIndex;
    private final int countIndex;

    public QualifiedNameConvention() {
        this(DEFAULT_SEPARATOR);
    }

    public QualifiedNameConvention(final char separatorChar) {
        // Fixed separator with count 1; the -1 indexes make createConvention copy these values
        // instead of reading arguments.
        this(separatorChar, 1, -1, -1);
    }

    public QualifiedNameConvention(final int separatorIndex, final int countIndex) {
        // Index form: the separator and count are read later from the method call's arguments at
        // these positions, and until then the separator is the sentinel.
        this(NO_SEPARATOR, 1, separatorIndex, countIndex);
    }

    private QualifiedNameConvention(final char separatorChar, final int count, final int separatorIndex, final int countIndex) {
        super();
        this.separatorChar = separatorChar;
        this.separatorIndex = separatorIndex;
        this.countIndex = countIndex;
        this.count = count;
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    if (this.separatorChar == NO_SEPARATOR) {
	        return LineWhitespaceMatcher.INSTANCE;
	    }
        return new SegmentMatcher(this.separatorChar, this.count);
	}

	@Override
	public ContentConvention2 createConvention(final Variable methodCall) {
        // With separatorIndex 1 and countIndex 2, a call whose second argument is the literal "/"
        // and whose third is the constant 3 yields separator '/' and count 3.
        final char separatorCharChosen = separatorFrom(methodCall);
        final int countChosen = countFrom(methodCall);
        
        final ContentConvention2 ret =  new QualifiedNameConvention(separatorCharChosen, countChosen, -1, -1);
        return ret;
				
	}

	private char separatorFrom(final Variable methodCall) {
		if (this.separatorIndex == -1) {
			return this.separatorChar;
		}
		final String separator = valueAt(methodCall, this.separatorIndex);
		if (separator != null) {
			return separator.charAt(0);
		}
        // An unreadable separator falls back to the NO_SEPARATOR value, so the new convention
        // matches with LineWhitespaceMatcher.
        return '0';
	}

	private int countFrom(final Variable methodCall) {
		if (this.countIndex == -1) {
			return this.count;
		}
		final String countString = valueAt(methodCall, this.countIndex);
		if (countString != null) {
			// A constant that is not a decimal int makes parseInt throw NumberFormatException,
			// while a literal can only be one character, e.g. "5" gives 5.
			return Integer.parseInt(countString);
		}
		return 1;
	}

	// reads a one-character literal or a constant argument; anything else is logged and yields null
	private String valueAt(final Variable methodCall, final int paramIndex) {
		
		if (methodCall instanceof MethodCall) {			
			final Expressible argument = ((MethodCall) methodCall).getArgument(paramIndex);
			if (argument instanceof LiteralNode) {
				final LiteralNode valueLit = (LiteralNode) argument;
				// Only a literal node with exactly one Literal child whose text is one character
				// long is accepted; anything else falls through to the log below.
				if (valueLit.getChildCount() == 1 && valueLit.getFirstChild() instanceof Literal) {
					final String separator = ((Literal) valueLit.getFirstChild()).getLiteral();
					if (separator.length() == 1) {
						return separator;
					}
				}
			} else if (argument instanceof Constant) {
				final Constant valueLit = (Constant) argument;
				// Constants are returned as their String.valueOf text with no length check, so as
				// a separator only their first character is used.
				return String.valueOf(valueLit.getValue());				
			}
		}
		// Reached for non-method-call variables, other argument kinds and rejected literals; the
		// variable, its element name and the index are logged, and null sends callers to their
		// defaults.
		final String feature = methodCall.getElement().getName();
		MessageLog.getInstance().log(TemplateErrorCode.UNSUPPORTED_QUALIFIED_NAME_, new Object[] {methodCall, feature, Integer.valueOf(paramIndex)});
		return null;
	}

	public char getSeparatorChar() {
		return this.separatorChar;
	}

	@Override
	public String getDescription() {
		final StringBuilder sb = new StringBuilder();
		// Separator '.' gives ".", quotes included, while the index form with separatorIndex 1
		// gives: true, ",1".
		if (this.separatorIndex == -1) {
			sb.append('\"');
			sb.append(this.separatorChar);
			sb.append('\"');
		} else {
			sb.append("true, \",");
			sb.append(this.separatorIndex);
			sb.append('\"');
		}
		return sb.toString();
	}
}
