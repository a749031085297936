/*
 * Combines child components as alternatives. Each UnionState creates a stateful matcher per child
 * when it is built and feeds every character to the children still in play. It returns 0 as soon
 * as one completes, and otherwise the largest child result. Length is the smallest child length,
 * and the union is nullable if any child is. lookahead leaves every case undecided.
 */
package com.velmetia.obf.matcher;

import com.velmetia.obf.component.CompositeComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Preparable;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.rules.ConditionOutcome;

/**
 * This is essentially the | operator.
 */
public final class UnionMatcher
    extends CompositeComponent
{
    private static final long serialVersionUID = 1L;

    class UnionState
        extends DelegatingComponent
    {
        private final Component2[] matchers;
        
        private boolean[] exhausted;
        
        public UnionState()
        {
            super(UnionMatcher.this);
            // Both arrays are indexed by child position and sized from the child list when the
            // state is built, so children added later are not seen by an existing state.
            this.exhausted = new boolean[getChildren().size()];
    	    
    	final int childrenSize = children.size();
    	    
    	this.matchers = new Component2[childrenSize];
    	    
    	for (int i = 0; i < childrenSize; i++)
    	{
    	    this.matchers[i] = children.get(i).createStateful();
    	}
        }
        
        @Override
        public int match(final char[] buffer, final int offset, final char ch)
        {
            int matchResult = -1;
            
            for (int i = 0;
        	    i < matchers.length;
        	    i++)
            {
                final Component2 next = this.matchers[i];
                        
                final boolean exhausted = this.exhausted[i];
                
                final int result;
                
                // If all matches return -1, then the union matcher fails.
                if (!exhausted)
                {
                    result = next.match(buffer, offset, ch);
                }
                else
                {
                    result = -1;
                }
                        
                switch (result)
                {
                case -1:
                    // Only Skippable children are marked exhausted after -1. Other children are
                    // asked again on later characters.
                    if (next instanceof Skippable)
                        this.exhausted[i] = true;
                    break;
                // Returning here means children after this one are not fed the current character.
                case 0:
                    // A complete match of any alternative completes the union.
                    return 0;
                default:
                    break;
                }
                        
                // Example: child results -1, 2, 1 give 2, and all -1 gives -1.
                matchResult = Math.max(matchResult, result);
            }
	
            return matchResult;
        }
        
        /**
         * Hands offset and buffer to each child state that is Preparable, so it can set itself up
         * before matching starts.
         */
        public void prefetch(final int offset, final char[] buffer)
        {
    	for (final Component2 next : matchers)
    	{
    	    if (next instanceof Preparable)
    	    {
    		((Preparable) next).prepare(offset, buffer);
    	    }
    	}
        }
    }

    @Override
    public Component2 createStateful()
    {
	return new UnionState();
    }

    @Override
    public void addChild(final Component2 child)
    {
	super.addChild(child);
    }

    @Override
    public final int computeLength()
    {
	// With no children this stays Integer.MAX_VALUE.
	int result = Integer.MAX_VALUE;

	for (Component2 next : this.children)
	{
	    result = Math.min(result, next.getLength());
	}

	return result;
    }

    @Override
    protected boolean computeNullable()
    {
	// No children means not nullable.
	for (final Component2 next : this.children)
	    if (next.isNullable()) return true;

	return false;
    }

    @Override
    public ConditionOutcome lookahead(final char[] input, final boolean positiveLookahead)
    {
	// Both branches return UNDECIDED, so the outcome does not depend on assertionOnly.
	if (!assertionOnly)
	{
	    return ConditionOutcome.UNDECIDED;
	}

	return ConditionOutcome.UNDECIDED;
    }
}
