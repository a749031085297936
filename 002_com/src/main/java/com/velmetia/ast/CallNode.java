package com.velmetia.ast;

public abstract class CallNode extends Expression {

	private static final long serialVersionUID = 1L;

	public CallNode copyNode() {
		CallNode invokeClone0;
		// Needs a public no-arg constructor. Any failure, including a null owner, is rethrown as
		// RuntimeException. The copy owns a copy of the owner and also holds it as a child, so
		// that copy must be a TreeNode.
		try {
			invokeClone0 = (CallNode) getClass().newInstance();
			invokeClone0.label = this.label;
			Expressible ownerCopy9 = (this.getOwner()).duplicateAsExpressible();
			invokeClone0.setOwner(ownerCopy9);
			invokeClone0.addChild((TreeNode)ownerCopy9);
		} catch (Exception e0) {
			throw new RuntimeException(e0);
		}
		return invokeClone0;
	}
	
	private Expressible owner;

	public boolean setOwner(Expressible newOwner0) {
		boolean changed1 = false;
		if (owner != newOwner0) {
			Expressible prev0 = owner;
			if (owner != null) {
				// Cleared first so a call back sees no change. The cast selects the CallNode
				// overload of setCondition.
				owner = null;
				prev0.setExtra((CallNode) null);
			}
			owner = newOwner0;
			if(newOwner0 != null) {
				newOwner0.setExtra(this);
			}
			changed1 = true;
		}
		return changed1;
	}
	
	public Expressible getOwner() {
		return owner;
	}
	
	@Override
	public String toText() {
		StringBuilder builder0 = new StringBuilder();
		builder0.append(getSymbol());
		builder0.append("( ");
		// Needs an owner with a label: symbol f and literal x give "f( x )".
		builder0.append((getOwner().getCache()).getLiteral());
		builder0.append(" )");
		return builder0.toString();
	}
	
	@Override
	public void dispose() {
		setOwner((Expressible) null);
		super.dispose();
	}

	@Override
	public Expression deepCopy() {
		return copyNode();
	}

	@Override
	public Expressible duplicateAsExpressible() {
		return copyNode();
	}

	@Override
	public TreeNode copy(){
		return copyNode();
	}
}
