/*
 * Describes a qualified name made of identifier parts joined by a separator character, and hands
 * itself to a new QualifiedNameMatcher. The regex, separator and case flag are set through
 * setters. configure must run after the setters, so that getValidCharFlags holds a lookup of which
 * of the character codes 0 to 255 the regex accepts. configure also rejects a separator that is
 * itself a valid identifier character.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.QualifiedNameMatcher;
import com.velmetia.obf.model.ConnectionGroup;

import java.util.regex.Pattern;

public class FullyQualifiedNameConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;
    private String identifierRegex;
    private char separatorChar;
    private boolean ignoreCase;
    private boolean[] validCharFlags;

    public FullyQualifiedNameConvention() {
    }

    // precomputes which characters may appear in an identifier part
    public void configure() {
        // Pattern.compile throws NullPointerException if no regex has been set, and
        // PatternSyntaxException if the regex is malformed.
        final Pattern pattern = Pattern.compile(this.identifierRegex);
        this.validCharFlags = new boolean[256];
        for(int i = 0; i < 256; i++) {
            // Each code is tested alone as a one-character string with matches(), e.g.
            // "[A-Za-z0-9_]" flags letters, digits and underscore.
            boolean matches = pattern.matcher(String.valueOf((char) i)).matches();
            if (matches) {
                this.validCharFlags[i] = true;
            }
            else {
                this.validCharFlags[i] = false;
            }
        }
        // The separator indexes the 256-entry table, so a separator above code 255 throws
        // ArrayIndexOutOfBoundsException; an unset separator is the char 0.
        if (this.validCharFlags[this.separatorChar]) {
            throw new IllegalStateException("Error: The separator must not be a valid char for an identifier part!");
        }
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    // getValidCharFlags returns null until configure has run, so the matcher built here sees
	    // no table before that.
	    return new QualifiedNameMatcher(this);
	}

    public boolean[] getValidCharFlags() {
        return this.validCharFlags;
    }

    public void setSeparatorChar(final char c) {
        this.separatorChar = c;
    }

    public void setIdentifierRegex(final String string) {
        this.identifierRegex = string;
    }

    public void setIgnoreCase(final boolean b) {
        this.ignoreCase = b;
    }

    public char getSeparatorChar() {
        return this.separatorChar;
    }

    public String getIdentifierRegex() {
        return this.identifierRegex;
    }

    public boolean isIgnoreCase() {
        return this.ignoreCase;
    }
}
