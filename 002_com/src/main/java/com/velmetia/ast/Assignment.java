/*
 * Models a template set-directive that binds a variable to a value, which toString prints as
 * "#set( variable := value )". The variable and the value are two-way links kept in step with
 * their own setAssignment methods. An optional block is deep-copied along with them. The loop link
 * is one-way, while the set of LoopNode citations notifies each node through addEdge and
 * removeEdge. Matching and replacing go through two static AssignmentParser rules shared by all
 * instances, and dispose tears down every link before handing off to the superclass.
 */
package com.velmetia.ast;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.AssignmentParser;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

public class Assignment extends TreeNode {
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared by every Assignment and null until setMatchFactory runs, so getFactory returns null
     * before then.
     */
    private static AssignmentParser matchFactory;
    
    /**
     * Returned by getAltFactory; like the match rule, it stays null until its setter is called.
     */
    private static AssignmentParser replaceFactory;
    
    public static void setMatchFactory(AssignmentParser fact) {
        Assignment.matchFactory = fact;
    }
    
    public static void setReplaceFactory(AssignmentParser fact) {
        Assignment.replaceFactory = fact;
    }
    
    @Override
    public AbstractRule<? extends TreeNode> getFactory() {
        return Assignment.matchFactory;
    }
    
    @Override
    public AbstractRule<? extends TreeNode> getAltFactory() {
        return Assignment.replaceFactory;
    }
    
    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor,T data) {
        visitor.visit(this, data);
    }

    /**
     * Deep copy: the variable, the value and, if present, the block are copied and appended as
     * children in that order, and the temporary flag carries over. The loop, the hidden and
     * visible flags and the citations are not carried over. Variable and value must both be set,
     * since both are dereferenced without a check.
     */
    public Assignment copy10() {
        Assignment child = new Assignment();
        
        Variable c3 = this.variable.copyVariable();
        child.appendChild(c3);
        // setVariable also calls c3.setAssignment(child), so the copied variable points back at
        // the copy and not at this node.
        child.setVariable(c3);
        
        TermWrapper c4 = this.value.copyTermWrapper();
        child.appendChild(c4);
        child.setValue(c4);
        
        child.setTemporary(this.temporary);

        // A null block stays null in the copy and adds no child.
        if (null != this.block) {
            Block2 c6 = this.block.copy11();
            child.appendChild(c6);
            child.setBlock(c6);
        }

        return child;
    }

    /**
     * Adds node to the lazily created citation set. Only when node was not already there does it
     * call node.addEdge(this), so a repeated call returns false and notifies nothing. A null node
     * returns false.
     */
    public boolean addCitation(LoopNode node) {
        boolean ret = false;
        if (null != node) {
            if (null == children3) {
                children3 = new FHashSet();
            }
            ret = children3.add(node);
            if (ret) {
                node.addEdge(this);
            }
        }
        return ret;
    }

	/**
	 * Counterpart of addCitation: node.removeEdge(this) runs only when node was in the set.
	 * Returns false for null, for an absent node, or before any citation was ever added.
	 */
	public boolean removeChild(LoopNode node) {
	    	    boolean ret = false;
	    if ((null != children3) && (null != node)) {
	        ret = children3.remove(node);
	        if (ret) {
	            node.removeEdge(this);
	        }
	    }
	    return ret;
	}
    
    
	/**
	 * Removes each citation through removeChild, so every node gets its removeEdge call.
	 */
	public void removeAllChildren3() {
	    	    Iterator iter = childIterator4();
	    	    while (iter.hasNext()) {
	        removeChild((LoopNode)iter.next());
	    	    }
	}
    
    
	public boolean hasChild(LoopNode node) {
	    	    if ((null != children3) && (null != node)) {
	        if (children3.contains(node)) {
	            return true;
	        }
	    	    }
	    	    return false;
	}
    

	/**
	 * Returns an empty iterator while no citation has been added, so callers need no null check.
	 */
	public Iterator childIterator4() {
	    	    return (null == children3) ? FEmptyIterator.get() :
	    		children3.iterator();
	}
    

	private FHashSet children3;

	public int childCount3() {
	    	    return (null == children3) ? 0 : children3.size();
	}

	/**
	 * One-way link with no back-call; returns true only when the reference actually changes.
	 */
	public boolean setBlock(Block2 block) {
        	    boolean ret = false;
	    if (this.block != block) {
            
                	        this.block = block;
                	        ret = true;
	    }
	    return ret;
	}

	public Block2 getBlock() {
	    return this.block;
    	}
 
	private Block2 block;
		
	public boolean setLoop(Loop loop) {
	    	    boolean ret = false;
	    if (this.loop != loop) {
            
                	        this.loop = loop;
                	        ret = true;
	    }
	    return ret;
	}

	public Loop getLoop() {
	    return this.loop;
    	}
 
	private Loop loop;
		
    
	public void setHidden(boolean hidden) {
	    this.hidden = hidden;
    	}
    
	public boolean isHidden() {
	    return this.hidden;
    	}

	private boolean hidden;
    
	public void setVisible(boolean visible) {
	    this.visible = visible;
    	}

	public boolean isVisible() {
	    return this.visible;
    	}

	private boolean visible = true;

	/**
	 * Keeps the link two-way with Variable.setAssignment. The field is cleared before the old
	 * variable is told, so that variable's back-call to setVariable(null) finds nothing to change
	 * and stops. Likewise, the new variable's back-call finds this.variable already equal and
	 * returns false, so one round links both ends.
	 */
	public boolean setVariable(Variable variable) {
	    	    boolean ret = false;
	    if (this.variable != variable) {
            
                	        Variable oldVariable = this.variable;
                
                	        if (null != this.variable) {
                    	            this.variable = null;
                    	            oldVariable.setAssignment(null);
                	        }
                
    	            this.variable = variable;
                
                	        if (null != variable) {
                    	            variable.setAssignment(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public Variable getVariable() {
	    return this.variable;
    	}
 
	private Variable variable;
		
	/**
	 * Same two-way protocol as setVariable, paired with TermWrapper.setAssignment.
	 */
	public boolean setValue(TermWrapper value) {
	    	    boolean ret = false;
	    if (this.value != value) {
            
                	        TermWrapper oldValue = this.value;
                
                	        if (null != this.value) {
                    	            this.value = null;
                    	            oldValue.setAssignment(null);
                	        }
                
    	            this.value = value;
                
                	        if (null != value) {
                    	            value.setAssignment(this);
                	        }
    	            ret = true;
	    }
	    return ret;
	}

	public TermWrapper getValue() {
	    return this.value;
    	}
 
	private TermWrapper value;
    
	public void setTemporary(boolean tmp) {
	    temporary = tmp;
    	}

	public boolean isTemporary() {
	    return temporary;
    	}


	private boolean temporary;

    
    /**
     * Builds the directive text only when both the variable and the value are set; otherwise it
     * falls back to the superclass text.
     */
    @Override
    public String toString() {
        Variable variable = null;
        TermWrapper pair = null;
        
        StringBuilder buf = null;
        variable = getVariable();
        if (null != variable) {
            pair = getValue();
            if (null != pair) {
                buf = new StringBuilder();
                buf.append("#set( ");
                buf.append(variable.getCache());
                buf.append(" := ");
                buf.append(pair.getOperand().getCache());
                buf.append(" )");
            }
        }
        return (null == buf) ? super.toString() : buf.toString();
    }
    
    
    /**
     * Clears citations, block, loop, variable and value before super.dispose, so the variable and
     * value drop their back-links to this node while it is still intact.
     */
    @Override
    public void dispose() {
        removeAllChildren3();
        setBlock(null);
        setLoop(null);
        setVariable(null);
        setValue(null);
        super.dispose();
    }

	@Override
	public TreeNode copy() {
	    return copy10();
	}
	

}
