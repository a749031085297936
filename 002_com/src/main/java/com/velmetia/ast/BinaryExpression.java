/*
 * Base for two-operand expressions; subclasses supply only the symbol and the visitor dispatch.
 * Each operand is a two-way link: setting an operand calls the operand's setLeft or setRight, and
 * that side calls back here, so both ends name each other. The three copy entry points share one
 * reflective copy method. toText renders the operands from their caches around the subclass
 * symbol.
 */
package com.velmetia.ast;

public abstract class BinaryExpression extends Expression {
    private static final long serialVersionUID = 1L;

    /**
     * Builds the copy through the runtime class, so each subclass needs a public no-argument
     * constructor. Any failure, including a missing operand, is rethrown as a RuntimeException.
     * Both operands are duplicated and wired through the setters, so they link back to the copy
     * rather than to this node.
     */
    public BinaryExpression copyBinaryExpression() {
        BinaryExpression child = null;
        try {
            child = (BinaryExpression) this.getClass().newInstance();
            child.label = this.label;
            Expressible l = this.getLeftOperand().duplicateAsExpressible();
            Expressible r = this.getRightOperand().duplicateAsExpressible();
            child.setLeftOperand(l);
            child.setRightOperand(r);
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
	 * Clearing this.leftOperand before calling oldLeftOperand.setLeft(null) makes the old
	 * operand's back-call to setLeftOperand(null) see no change and return false. For the new
	 * operand, setLeft(this) calls back setLeftOperand with the value already stored, which also
	 * returns false. The pair therefore ends linked after one round, and an operand moved here is
	 * unlinked from its previous expression.
	 */
	public boolean setLeftOperand(Expressible leftOperand) {
	    	    boolean ret = false;
	    if (this.leftOperand != leftOperand) {
            
                	        Expressible oldLeftOperand = this.leftOperand;
                
                	        if (null != this.leftOperand) {
                    	            this.leftOperand = null;
                    	            oldLeftOperand.setLeft(null);
                	        }
                
    	            this.leftOperand = leftOperand;
                
                	        if (null != leftOperand) {
                    	            leftOperand.setLeft(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public Expressible getLeftOperand() {
	    return this.leftOperand;
    	}
 
	private Expressible leftOperand;
		
	/**
	 * Mirror of Expressible.setRight, in the same order as setLeftOperand.
	 */
	public boolean setRightOperand(Expressible rightOperand) {
	    	    boolean ret = false;
	    if (this.rightOperand != rightOperand) {
            
                	        Expressible oldRightOperand = this.rightOperand;
                
                	        if (null != this.rightOperand) {
                    	            this.rightOperand = null;
                    	            oldRightOperand.setRight(null);
                	        }
                
    	            this.rightOperand = rightOperand;
                
                	        if (null != rightOperand) {
                    	            rightOperand.setRight(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public Expressible getRightOperand() {
	    return this.rightOperand;
    	}
 
	private Expressible rightOperand;
		
    /**
     * Renders "( left symbol right )" from each operand's cache, writing "<missing>" for an absent
     * operand, so it also works on half-built trees.
     */
    @Override
    public String toText() {
        StringBuilder buf = new StringBuilder();
        buf.append("( ");
        if (null == this.getLeftOperand()) {
            buf.append("<missing>");
        }
        else {
            buf.append(this.getLeftOperand().getCache());
        }
        buf.append(" ");
        buf.append(this.getSymbol());
        buf.append(" ");
        if (null == this.getRightOperand()) {
            buf.append("<missing>");
        }
        else {
            buf.append(this.getRightOperand().getCache());
        }
        buf.append(" )");
        return buf.toString();
    }
    
    
    /**
     * Unlinking both operands first clears their setLeft and setRight back-links before the
     * superclass teardown.
     */
    @Override
    public void dispose() {
        setLeftOperand(null);
        setRightOperand(null);
        super.dispose();
    }
    
    @Override
    public Expression deepCopy() {
        return copyBinaryExpression();
    }

    @Override
    public Expressible duplicateAsExpressible() {
        return copyBinaryExpression();
    }
  
    @Override
    public TreeNode copy() {
        return copyBinaryExpression();
    }   


	

}
