/*
 * Matches separator-joined segments of Java identifier chars, such as "a.b.c", with optional
 * whitespace, up to maxSegments segments. The automaton accepts identifier runs joined by '.' with
 * optional whitespace before a dot. createStateful returns a fresh SegmentState whose flags and
 * segment count follow the text as its match reads one character per call. Because that state
 * changes as characters arrive, each scan needs its own instance.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.DeprecatedWhitespaceCharSet;
import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.JavaIdentifierCharSet;
import com.velmetia.automaton.SingleCharClass;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;

public final class SegmentMatcher extends UnmatchableComponent implements Skippable {
	
	private static final long serialVersionUID = 1L;
	
	public static final boolean ENABLED = false;
	
	private final char separatorChar;
	
	private final int maxSegments;
	
	/**
	 * Per-scan state, updated as characters are fed in order; nothing here resets segmentCount or
	 * completed, so create a new instance for each pass.
	 */
	class SegmentState extends DelegatingComponent implements Skippable
	{
		private boolean completed = false;
		
		private boolean inSegment = false;
		
		private boolean inIdentifier = false;
		
		private boolean afterSeparator = false;
		
		private boolean afterStar = false;
		
		private boolean leadingSpace = false;
		
		private boolean afterSpace = false;
		
		/**
		 * Starts at 1 because the first segment counts before any separator; each separator that
		 * closes a segment adds one.
		 */
		private int segmentCount = 1;
		
		SegmentState()
		{
			super( SegmentMatcher.this );
		}
		
		@Override
		public int match( char[] chars, int index, char c )
		{
			if ( completed )
			{
				return NONE;
			}
			// A separator is taken only after a segment char, so a leading "." or the second dot
			// of ".." returns NONE.
			if ( c == separatorChar )
			{
				inIdentifier = false;
				if ( inSegment )
				{
					++segmentCount;
					inSegment = false;
					afterSeparator = true;
					afterSpace = false;
					return 1;
				}
				else
				{
					return NONE;
				}
			}
			else if ( c == '*' )
			{
				// '*' is taken only right after a separator once the cap is reached. With
				// maxSegments 2, "a.*" has a count of 2 after the dot, so '*' sets completed and
				// returns 0, and every later char returns NONE.
				if ( afterSeparator && reachedMaxSegments() )
				{
					completed = true;
					return 0;
				}
				else
				{
					return NONE;
				}
			}
			else if ( c <= ' ' )
			{
				// Whitespace is taken only after an identifier char, after a separator, or after
				// earlier whitespace; leadingSpace starts false and is not set in this class, so a
				// leading blank returns NONE.
				if ( inIdentifier || afterSeparator || leadingSpace || afterSpace )
				{
					inIdentifier = false;
					if ( ! afterSeparator )
					{
						afterSpace = true;
					}
					return 1;
				}
				else
				{
					return NONE;
				}
			}
			else if ( afterStar || afterSpace || inSegment && ! inIdentifier )
			{
				return NONE;
			}
			else if ( ! Character.isJavaIdentifierPart( c ) )
			{
				return NONE;
			}
			
			inSegment = true;
			inIdentifier = true;
			afterSeparator = false;
			
			// With maxSegments 1, the first identifier char already reaches the cap and returns 0
			// instead of 1.
			if ( reachedMaxSegments() )
			{
				return 0;
			}
			return 1;
		}

		private boolean reachedMaxSegments()
		{
			// The >= test means a cap of 0 or less counts as reached from the start.
			if ( segmentCount >= maxSegments )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	public SegmentMatcher( char separatorChar, int maxSegments )
	{
		this.separatorChar = separatorChar;
		this.maxSegments = maxSegments;
	}
	
	@Override
	public Component2 createStateful()
	{
		return new SegmentState();
	}

	@Override
	protected StateNode createAutomaton()
	{
		StateNode f1 = new StateNode( JavaIdentifierCharSet.getInstance() );
		f1.addChild( f1 );
		f1.addChild( EndNode.getInstance() );
		StateNode f2 = new StateNode( SingleCharClass.of( '.' ) );
		f1.addChild( f2 );
		f2.addChild( f1 );
		DeprecatedWhitespaceCharSet w = DeprecatedWhitespaceCharSet.getInstance();
		StateNode f3 = new StateNode( w );
		f1.addChild( f3 );
		f3.addChild( f2 );
		return f1;
	}
	
	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public boolean isNullable() {
		return false;
	}
}
