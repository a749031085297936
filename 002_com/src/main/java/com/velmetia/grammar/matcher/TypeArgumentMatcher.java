/*
 * Matches a type expression by handing most characters to a BlockSetMatcher created from the
 * target language of the Template. While the rules are enabled, TypeArgumentState first handles
 * some punctuation itself. It tracks '<' and '>' nesting in depth, so ',' is rejected only outside
 * angle brackets, and ';' returns -1. The constructor reads the whitespace mode from the plugin
 * configuration and checks whether the target language is named "visualobjects".
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.obf.blocks.BlockSet.BlockSetMatcher;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.ast.Template;

/**
 * Matches a type name. Allows compound names such as {@code List<List<String>>}.
 */
public class TypeArgumentMatcher extends StatefulOnlyComponent
{

	private static final long serialVersionUID = 1L;
	private final Template context;
	private final int mode;
	private final boolean visualObjects;

	@SuppressWarnings("synthetic-access")
	class TypeArgumentState extends DelegatingMatcher
	{

		private final BlockSetMatcher rules;

		TypeArgumentState()
		{
			super(TypeArgumentMatcher.this);
			rules = context.getTargetLanguage().getAllBlockSet().createMatcher(false, true);
		}

		/**
		 * The previous character, used to detect "++" and "--".
		 */
		private char lastChar = 0;
		private int depth = 0;

		@Override
		public int advance(char[] charBuffer, int index, char c)
		{
			// Punctuation is handled only while the block rules are active and the target kind is
			// not "visualobjects"; otherwise every character goes straight to rules.classify.
			if (rules.isEnabled())
			{
				if (!visualObjects)
				{
					switch (c)
					{
					case '/':
					case '*':
					case '.':
					{
						lastChar = c;
						return 1;
					}
					// A second '+' in a row returns 0. A first '+' falls into the '-' case, which
					// records it and returns 1, so "++" gives 1 then 0.
					case '+':
					{
						if (lastChar == '+')
						{
							return 0;
						}
						// else fall through
					}
					case '-':
					{
						if (c == '-' && lastChar == '-')
						{
							return 0;
						}
						lastChar = c;
						return 1;
					}
	
					case '<':
					{
						// '<' and '>' only adjust depth and then still go on to rules.classify.
						depth++;
						break;
					}
					case '>':
					{
						depth--;
						break;
					}
					case ',':
					{
						// For "Map<K,V>", depth is 1 at the comma, so the comma is passed on to
						// the rules; a comma at depth 0 returns -1.
						if (depth < 1)
						{
							return -1;
						}
						break;
					}
					case ';':
					{
						return -1;
					}
					}
				}
			}
			lastChar = c;
			int result = rules.classify(c, charBuffer, index);
			// In whitespace mode 1, a whitespace character that the rules accept with 0 is
			// reported as 1 instead, so a match cannot finish on whitespace.
			if (mode == 1)
			{
				if (result == 0 && c <= ' ')
				{
					return 1;
				}
			}
			return result;
		}
	}

	public TypeArgumentMatcher(Template aContext)
	{
		context = aContext;
		// Read once here into a final field, so each matcher keeps the mode it was built with.
		mode = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();
		visualObjects = "visualobjects".equals(context.getTargetLanguage().getName());
	}

	@Override
	public Component newState()
	{
		return new TypeArgumentState();
	}

	@Override
	protected Node buildAutomaton()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int minLength()
	{
		return 1;
	}

	@Override
	public boolean isNullable()
	{
		return true;
	}

}
