/*
 * Matches script text by passing each character to a TokenScanner from the connection group's
 * language. createStateful builds a ScriptState with its own scanner. While that scanner reports
 * it is inside an expression, some characters are decided here before the scanner sees them;
 * otherwise the scanner's result is returned. The automaton accepts any run of NonNullCharSet
 * characters.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNullCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.lexer.scanning.TokenScanner;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

public class ScriptMatcher extends UnmatchableComponent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each instance owns its scanner, so scan state is not shared between separate matches.
	 */
	class ScriptState extends DelegatingComponent
	{
		private final TokenScanner tokenizer;
		
		ScriptState()
		{
			super( ScriptMatcher.this );
			tokenizer = config.getLanguage().getScannerFactory().createScanner( false, true );
		}
		
		@Override
		public int match( char[] chars, int index, char c )
		{
			if ( tokenizer.isInExpression() )
			{
				switch ( c )
				{
					case '+':
					case '.':
						return 1;
						
					case '=':
						
						// For "a==b", the first '=' sees '=' after it and returns 1, and the
						// second sees '=' before it and returns 0; a lone '=' returns -1. The
						// index checks keep both peeks inside the array.
						if ( index > 0 && chars[index-1] == '=' )
						{
							return 0;
						}
						else if ( index + 1 < chars.length && chars[index+1] == '=' )
						{
							return 1;
						}
						else
						{
							return -1;
						}
						
					case '{':
						
						// only accepted when preceded by ']' and optional whitespace
						for ( int j=index-1; j>=0; --j )
						{
							final char prev = chars[ j ];
							if ( prev == ']' )
							{
								return tokenizer.scan( c, chars, index );
							}
							else if ( ! Character.isWhitespace( prev ) )
							{
								break;
							}
						}
						return -1;
						
					// These end the match while inside an expression; any other char falls through
					// to the scanner.
					case '@':
					case ',':
					case '}':
						return -1;
				}
			}
			
			final int result = tokenizer.scan( c, chars, index );
			// In whitespace mode 1, a whitespace char that the scanner scores 0 is returned as 1
			// instead.
			if ( mode == 1 && result == 0 && c <= ' ' )
			{
				return 1;
			}
			return result;
		}		
	}
	
	private final ConnectionGroup config;
	
	private final int mode;
	
	public ScriptMatcher( ConnectionGroup config )
	{
		this.config = config;
		// Read once per matcher from the generator settings and shared by every ScriptState it
		// creates.
		mode = ReversePlugin.getInstance().getGeneratorContext().getSettings().getWhitespaceMode();
	}
	
	@Override
	public Component2 createStateful()
	{
		return new ScriptState();
	}
	
	@Override
	protected StateNode createAutomaton()
	{
		StateNode f1 = new StateNode( NonNullCharSet.getInstance() );
		f1.addChild( f1 );
		f1.addChild( EndNode.getInstance() );
		return f1;
	}
	
	@Override
	public int getLength() {
		return 1;
	}
	
	@Override
	public boolean isNullable()
	{
		return true;
	}
	
}
