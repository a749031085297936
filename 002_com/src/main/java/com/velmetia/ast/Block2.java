/*
 * Tree node for a block that holds child nodes plus three optional two-way links to a PairNode, a
 * LinkedPair and an IfStatement. Each setter clears its own field before telling the old partner,
 * then tells the new partner, so the partner's back-call finds nothing left to change. A single
 * static NodeRule serves as the match factory for all blocks.
 */
package com.velmetia.ast;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.NodeRule;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Block2 extends LoopNode {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every block; getFactory returns null until setRule is called.
     */
    private static NodeRule rule;
    
    public static void setRule(NodeRule rule) {
        Block2.rule = rule;
    }
    
    @Override
    public AbstractRule<? extends TreeNode> getFactory() {
        return Block2.rule;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor,T data) {
        visitor.visit(this, data);
    }


    
    /**
     * Copies only the marked2 flag and the children via copyChildrenTo; the first, second and
     * third links start unset in the copy.
     */
    public Block2 copy11() {
        Block2 child = new Block2();
        child.setMarked2(this.isMarked2());
        copyChildrenTo(child);
        return child;
    }

    public boolean setFirst(PairNode first) {
	    	    boolean ret = false;
	    if (this.first != first) {
            
                	        PairNode oldFirst = this.first;
                
                	        if (null != this.first) {
                    	            this.first = null;
                    	            oldFirst.setFirst(null);
                	        }
                
    	            this.first = first;
                
                	        if (null != first) {
                    	            first.setFirst(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public PairNode getFirst() {
	    return this.first;
    	}
 
	private PairNode first;
		
	/**
	 * The back-link goes through LinkedPair.setFirst, so the partner records this block in its
	 * first slot.
	 */
	public boolean setSecond(LinkedPair second) {
	    	    boolean ret = false;
	    if (this.second != second) {
            
                	        LinkedPair oldSecond = this.second;
                
                	        if (null != this.second) {
                    	            this.second = null;
                    	            oldSecond.setFirst(null);
                	        }
                
    	            this.second = second;
                
                	        if (null != second) {
                    	            second.setFirst(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public LinkedPair getSecond() {
	    return this.second;
    	}
 
	private LinkedPair second;
		
	/**
	 * Paired with IfStatement.setCondition, so the IfStatement holds this block as its condition.
	 */
	public boolean setThird(IfStatement third) {
	    	    boolean ret = false;
	    if (this.third != third) {
            
                	        IfStatement oldThird = this.third;
                
                	        if (null != this.third) {
                    	            this.third = null;
                    	            oldThird.setCondition(null);
                	        }
                
    	            this.third = third;
                
                	        if (null != third) {
                    	            third.setCondition(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public IfStatement getThird() {
	    return this.third;
    	}
 
	private IfStatement third;

	
	/**
	 * Unlinks all three partners before super.dispose, so none of them keeps a back-reference to a
	 * disposed block.
	 */
	@Override
	public void dispose() {
        setFirst(null);
        setSecond(null);
        setThird(null);
        super.dispose();
	}

	@Override
	public TreeNode copy() {
	    return copy11();
	}
	


}
