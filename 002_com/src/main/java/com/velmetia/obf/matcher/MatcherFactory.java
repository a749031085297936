/*
 * Chooses a Matcher2 for a grammar variable from its naming convention and the literal rules that
 * follow the variable. findStrategy unwraps the convention's component. Depending on the number of
 * followers, that component is then turned into a zero-width, character, single-element or choice
 * matcher, and combinations that fit none of these yield null. The Java generics convention skips
 * all this and gets the one shared character matcher built in the static initializer.
 */
package com.velmetia.obf.matcher;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.JavaGenericsStringConvention;
import com.velmetia.ast.Variable;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.CompositeComponent;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.matcher2.CharMatcher;
import com.velmetia.obf.matcher2.ChoiceMatcher;
import com.velmetia.obf.matcher2.ElementMatcher;
import com.velmetia.obf.matcher2.ZeroWidthMatcher;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.matcher.EmptyMatcher;
import com.velmetia.grammar.matcher.WhitespaceRule;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Inspects a grammar rule and creates the proper matcher.
 */

public class MatcherFactory {
		
	/**
	 * Shared by every variable that uses the generics convention; it is built once and never
	 * replaced.
	 */
	private static final CharMatcher defaultMatcher;
	
	/**
	 * The class offers only static methods, so no instances are needed.
	 */
	private MatcherFactory()
	{
		// forbid
	}
	
	static {
		// The delimiters known to the shared matcher are braces, angle brackets and parentheses;
		// string and character quotes with backslash escapes; block comments; and line comments
		// that end at a newline.
		BlockDefinition def1 = new BlockDefinition("{", "}", true, true);
		BlockDefinition def2 = new BlockDefinition("<", ">", true, true);
		BlockDefinition def3 = new BlockDefinition("(", ")", true, true);
		BlockDefinition def5 = new BlockDefinition("\"", "\"", "\\");
		BlockDefinition def6 = new BlockDefinition("'", "'", "\\");
		BlockDefinition def7 = new BlockDefinition("/*", "*/", false);
		BlockDefinition def8 = new BlockDefinition("//",
				"\n", null, false, false, true);
		
		
		BlockDefinition[] definitions = {def1, def2, def3, def5, def6, def7, def8};		
		BlockSet set = new BlockSet(definitions);
		// The shared matcher searches for the character '>' using these block definitions.
		defaultMatcher = new CharMatcher(set, '>', false);
	}
	
	/**
	 * Creates a matcher for the configured convention
	 * 
	 * @param var the grammar rule
	 * @param convention the convetion
	 * @return the matcher, or null if none was found
	 */	
	public static Matcher2 forConvention(Variable var, Convention convention,
			ErrorReporter reporter) {
		if (convention instanceof JavaGenericsStringConvention) {
			return defaultMatcher;
		}

		// A null strategy means no matcher; it comes from a missing convention, an empty composite
		// or an EmptyMatcher.
		Component strategy = findStrategy(var, convention);
		if(strategy == null)
			return null;
		List followers = var.getFollowerList();
		// Without followers, only a ParseResult strategy yields a matcher, a zero-width one.
		// Everything else reaches the final null.
		if (followers == null || followers.size() == 0) {
			if (strategy instanceof ParseResult)
				return new ZeroWidthMatcher(strategy, false);
		} else {
			// A single follower is cast to LiteralRule. With a whitespace strategy and a non-blank
			// follower literal, the result is a CharMatcher on the literal's first non-blank
			// character (' ;' trims to ';'); a blank literal falls back to ElementMatcher.
			if (followers.size() == 1) {
				Iterator iter = followers.iterator();
				LiteralRule rule = (LiteralRule) iter.next();
				if (strategy instanceof WhitespaceRule) {
					String whitespace = rule.getDefinition().getLiteral().trim();
					if (whitespace.length() > 0) {
						char needle = whitespace.charAt(0);
						TargetLanguage language = var.getFieldSource()
								.getTargetLanguage();
						return new CharMatcher(language, needle, false);
					}
				}

				return new ElementMatcher(rule, strategy, false);
			
			} else {
				// Two or more followers are handed together to a ChoiceMatcher.
				return new ChoiceMatcher(followers, strategy);
			}
		}

		return null;
	}

	public static Component findStrategy(Variable var,
			Convention convention) {
		Component strategy;
		if(convention == null)
			strategy = null;
		else
			strategy = convention.createComponent(var.getFieldSource());
					
		// A composite with no parts means no strategy, one with a single part is unwrapped one
		// level, and one with several parts is returned whole.
		if (strategy instanceof CompositeComponent) {
			CompositeComponent container = (CompositeComponent) strategy;
			switch (container.getComponents().size()) {
			case 0:
				return null;
			case 1:
				strategy = container.getComponents().get(0);
				break;
			}
		}
		if (strategy == null  || strategy instanceof EmptyMatcher)
			return null;
		return strategy;
	}

}
