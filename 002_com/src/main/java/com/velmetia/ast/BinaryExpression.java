package com.velmetia.ast;

public abstract class BinaryExpression extends Expression {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the copy as the runtime subclass and shares the cached key. Both operands are
     * deep-copied and linked, then added as children left first. Both operands must be present,
     * and any failure is rethrown as a RuntimeException.
     */
    public BinaryExpression copy5() {
        BinaryExpression child = null;
        try {
            child = (BinaryExpression) this.getClass().newInstance();
            child.label = this.label;
            Expressible l = this.getLeft2().duplicateAsExpressible();
            Expressible r = this.getRight2().duplicateAsExpressible();
            child.setLeft2(l);
            child.setRight2(r);
            TreeNode n1 = (TreeNode) l;
            TreeNode n2 = (TreeNode) r;
            n1.setPreviousSibling(n2);
            child.addChild(n1);
            child.addChild(n2);
        }
        catch (Exception any) {
            throw new RuntimeException(any);
        }
        return child;	
    }
    
	/**
	 * Mirror of Expressible.setLeft. Clearing the field before notifying the old operand stops the
	 * back-call from looping.
	 */
	public boolean setLeft2(Expressible left2) {
	    	    boolean ret = false;
	    if (this.left2 != left2) {
            
                	        Expressible oldLeft2 = this.left2;
                
                	        if (null != this.left2) {
                    	            this.left2 = null;
                    	            oldLeft2.setLeft(null);
                	        }
                
    	            this.left2 = left2;
                
                	        if (null != left2) {
                    	            left2.setLeft(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public Expressible getLeft2() {
	    return this.left2;
    	}
 
	private Expressible left2;
		
	/**
	 * Mirror of Expressible.setRight, in the same order as setLeft2.
	 */
	public boolean setRight2(Expressible right2) {
	    	    boolean ret = false;
	    if (this.right2 != right2) {
            
                	        Expressible oldRight2 = this.right2;
                
                	        if (null != this.right2) {
                    	            this.right2 = null;
                    	            oldRight2.setRight(null);
                	        }
                
    	            this.right2 = right2;
                
                	        if (null != right2) {
                    	            right2.setRight(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public Expressible getRight2() {
	    return this.right2;
    	}
 
	private Expressible right2;
		
    /**
     * Example: "( ${a} + ${b} )". An absent operand prints as "<missing>" instead of failing.
     */
    @Override
    public String toText() {
        StringBuilder buf = new StringBuilder();
        buf.append("( ");
        if (null == this.getLeft2()) {
            buf.append("<missing>");
        }
        else {
            buf.append(this.getLeft2().getCache());
        }
        buf.append(" ");
        buf.append(this.getSymbol());
        buf.append(" ");
        if (null == this.getRight2()) {
            buf.append("<missing>");
        }
        else {
            buf.append(this.getRight2().getCache());
        }
        buf.append(" )");
        return buf.toString();
    }
    
    
    /**
     * Unlinks both operands so they drop their pointer to this expression.
     */
    @Override
    public void dispose() {
        setLeft2(null);
        setRight2(null);
        super.dispose();
    }
    
    @Override
    public Expression deepCopy() {
        return copy5();
    }

    @Override
    public Expressible duplicateAsExpressible() {
        return copy5();
    }
  
    @Override
    public TreeNode copy() {
        return copy5();
    }   


	

}
