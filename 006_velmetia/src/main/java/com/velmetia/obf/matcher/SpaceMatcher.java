/*
 * Shared stateless matcher for at most one whitespace character. The automaton either ends at once
 * through its null-set start node or takes one char from DeprecatedWhitespaceCharSet and then
 * ends. match accepts any character at or below space by returning 0 and rejects all others with
 * -1.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.DeprecatedWhitespaceCharSet;
import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.StatelessComponent;

public final class SpaceMatcher extends StatelessComponent implements Skippable, AtomicComponent {
	
	private static final long serialVersionUID = 1L;
	
	public static final Component2 INSTANCE = new SpaceMatcher(); 

	private SpaceMatcher()
	{
	}

	@Override
	protected StateNode createAutomaton()
	{
		// The direct link from the start to EndNode makes the whole match optional, in line with
		// isNullable returning true.
		StateNode f1 = new StateNode( null );
		f1.addChild( EndNode.getInstance() );
		DeprecatedWhitespaceCharSet w = DeprecatedWhitespaceCharSet.getInstance();
		StateNode f2 = new StateNode( w );
		f1.addChild( f2 );
		f2.addChild( EndNode.getInstance() );
		return f1;
	}

	@Override
	public int match( char[] chars, int index, char c )
	{
		// '\n' (10) and ' ' (32) give 0, while '!' (33) gives -1.
		return c <= ' '
		  ? 0
			: -1;
	}
	
	@Override
	public int getLength()
	{
		return 0;
	}

	@Override
	public boolean isNullable()
	{
		return true;
	}
}
