package com.velmetia.obf.template;

import com.velmetia.ast.TreeNode;

/**
 * A {@link Span} is the range of the formatted output that belongs to a single
 * {@link TreeNode}.
 */
public class Span {
    /**
     * Offset into the formatter's output where the node's text begins.
     */
    private final int start;
    private final int length;
    private final TreeNode node;
    
    public Span(final int start, final int length, final TreeNode node) {
        this.start = start;
        this.length = length;
        this.node = node;
        
    }

    /**
     * For start 4 and length 3, indexes 4, 5 and 6 match, while 3 and 7 do not.
     */
    public boolean contains(final int index){
        /* indexes from start, up to but excluding start + length */
       if( index >= start && index < (start+length) ){
           return true;
       }
       return false;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

	public TreeNode getNode() {
		return node;
	}

	@Override
	public boolean equals(final Object object) {
		if(object instanceof Span) return contains(((Span)object).getStart());
		return super.equals(object);
	}
    
}
