/*
 * Single shared stateless matcher for runs of Java identifier characters. Its automaton is one
 * identifier-char state that loops on itself and may end after any character, while match tests
 * one character at a time through Character.isJavaIdentifierPart.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.JavaIdentifierCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.StatelessComponent;

public final class IdentifierMatcher extends StatelessComponent implements Skippable, AtomicComponent {
	
	private static final long serialVersionUID = 1L;
	
	public static final Component2 INSTANCE = new IdentifierMatcher(); 
	
	private IdentifierMatcher()
	{
	}

	@Override
	protected StateNode createAutomaton()
	{
		// The start state takes one identifier char, and the self-loop allows a run of any length;
		// for "abc" the loop is taken twice before EndNode.
		StateNode f1 = new StateNode( JavaIdentifierCharSet.getInstance() );
		f1.addChild( f1 );
		f1.addChild( EndNode.getInstance() );
		return f1;
	}

	@Override
	public int match( char[] chars, int index, char c )
	{
		// Returns 0 for identifier chars such as 'a', '_' or '9', and -1 for others such as '.' or
		// ' '.
		return isIdentifierPart( c )
		  ? 0
			: -1;
	}
	
	public static boolean isIdentifierPart( char c )
	{
		return Character.isJavaIdentifierPart( c );
	}
	
	@Override
	public int getLength()
	{
		return 1;
	}

	@Override
	public boolean isNullable()
	{
		return true;
	}
}
