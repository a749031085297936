/*
 * Base type for elements chained into a singly linked list that corresponds to a parse tree. Each
 * element keeps a next pointer, a parent element, an ast symbol, a position and a link to a
 * ParseResultView that also holds the element in its own membership. The resolve methods walk
 * forward along next, either skipping to literals or stepping through loop markers. When the chain
 * runs out, they hand over to the linked view's parent or to a Resolver. Every setter compares by
 * reference and returns true only when the stored value actually changes.
 */
package com.velmetia.obf.tree;

import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.WalkContext;

import java.util.Stack;

/*
 * Elements form a linked list, which corresponds to a parse tree.
 */
public abstract class Element2 {
    
	/**
	 * The ast node this element stands for; subclasses cast it to the kind they expect.
	 */
	private TreeNode symbol;
	
    /**
     * Length the element covers; each subclass decides how it is computed.
     */
    abstract public int length2();

    /**
     * Both go through setters, so the link also drops this element from its view's membership.
     */
    public void detach() {
        setLink(null);
        setParent(null);
    }

    
    /**
     * Resolves this element to the next element.
     * We descend loops by default.
     */
    public Element2 resolve(WalkContext context) {
        return resolveFull(true, false, false, context, null);
    }
    
    public Element2 resolveWithFlags(boolean descendIntoLoops, boolean skipLiterals,
    		boolean enableMatchByRule, WalkContext context) {
        return resolveFull(descendIntoLoops, skipLiterals, enableMatchByRule, context, null);
    }
    
    /**
     * Resolves this element to the next element. When skipLiterals is false,
     * it return either the next on the list, or the result of
     * resolving the expression following this. When skipLiterals is true, it returns
     * the next literal following this element.
     */
    public Element2 resolveFull(boolean descendIntoLoops, boolean skipLiterals, 
    		boolean enableMatchByRule, WalkContext context, Stack<ResultNode> finalized) {
        // The chain ends when next is null or points back to this element, which stops a self loop
        // from recursing forever.
        Element2 next = getNext();
        boolean hasNext = true;
        if (next == null) {
        	hasNext = false;
        } else {
	        if (equals(next)) {
	        	hasNext = false;
	        } 
        }
        if (hasNext) {
        	// Literal-only search: a literal next is the answer; otherwise keep searching from
        	// next with loop descent off.
        	if (skipLiterals) {
    			if (next instanceof LiteralElement) {
    				return next;
    			}
    			return next.resolveFull(false, true, enableMatchByRule, context, finalized);
			}
        	// Loop markers are passed through rather than returned, so the caller lands on
        	// whatever follows the marker.
        	if (descendIntoLoops && (next instanceof LoopMarkerElement)) {
    			return next.resolveFull(true, false, enableMatchByRule, context, finalized);
    		}
    		return next;
		}
        boolean hasLink = true;
        ParseResultView link = getLink();
        com.velmetia.obf.cfg.TreeNode view = null;
        com.velmetia.obf.cfg.TreeNode parent = null;
        // Only a cfg tree node with a distinct, non-null parent lets resolution climb; a root or
        // self-parented view falls back to the Resolver branch.
        if (!(link instanceof com.velmetia.obf.cfg.TreeNode)) {
        	hasLink = false;
        } else {
            view = (com.velmetia.obf.cfg.TreeNode)link;
            parent = view.getParent();
            if (parent == null) {
            	hasLink = false;
            } else {
	            if (view.equals(parent)) {
	            	hasLink = false;
	            }
            }
        }
        if (!hasLink) {
        	if (!(link instanceof Resolver)) {
        		return null;
        	}
        	// A fresh stack is created only when the caller passed none, so nested calls share one
        	// stack.
        	return ((Resolver) link).resolveExpression(descendIntoLoops, skipLiterals, enableMatchByRule, context,
        			(finalized != null) ? finalized : new Stack<ResultNode>());
		}
    	// Climbing passes the caller's stack through unchanged, even when it is null.
    	return parent.resolveElement(descendIntoLoops, skipLiterals, enableMatchByRule, context, finalized);
    }

	public boolean setSymbol(TreeNode symbol) {
		boolean fireChange = false;
		if (this.symbol != symbol) {
			this.symbol = symbol;
			fireChange = true;
		}
		return fireChange;
	}

	public TreeNode getSymbol() {
		return symbol;
	}
	
	private Element2 parent;
	
	public boolean setParent(Element2 parent) {
		boolean fireChange = false;
		if (this.parent != parent) {
			this.parent = parent;
			fireChange = true;
		}
		return fireChange;
	}

	public Element2 getParent() {
		return parent;
	}
	
	/**
	 * -1 until a position is assigned.
	 */
	private int position = -1;
    private Element2 next;

    private ParseResultView link;
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}

	
	public boolean setNext(Element2 next) {
		boolean fireChange = false;
		if (this.next != next) {
			this.next = next;
			fireChange = true;
		}
		return fireChange;
	}

	public Element2 getNext() {
		return next;
	}

	
	public boolean setLink(ParseResultView link) {
		boolean fireChange = false;
		if (this.link != link) {
			// The field is cleared before remove is called, so anything remove calls back into
			// sees no link.
			ParseResultView old = this.link;
			if (this.link != null) {
				this.link = null;
				old.remove(this);
			}
			this.link = link;
			if (link != null) {
				// Registers this element with the new view, so the view and the element stay
				// paired both ways.
				this.link.add(this);
			}
			fireChange = true;
		}
		return fireChange;
	}

	public ParseResultView getLink() {
		return link;
	}

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append(" ");
    	builder.append(getClass().getSimpleName());
    	builder.append(" '");
    	builder.append("' at ");
    	builder.append(getPosition());
    	builder.append(" (length ");
		builder.append(length2());
		builder.append(")");
    	return builder.toString();
    }

    
    /**
     * Resets the attributes of this element.
     */
	public void reset() {
		// Clearing the link also removes this element from its current view.
		setSymbol(null);
		setParent(null);
		setNext(null);
		setLink(null);
	}
}
