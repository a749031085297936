package com.velmetia.obf.ast;

/**
 * Expression with two operands; each operand links back through setLeftOperator or
 * setRightOperator.
 */
public abstract class BinaryExpression extends Assignment {

	private static final long serialVersionUID = 1L;
	private Expressible left;
	private Expressible right;

	/**
	 * <p>Copies this expression. An instance of the same class is created
	 * and both operands are copied, linked as siblings and added as children
	 * of the copy.</p>
	 *
	 * @return a copy of this expression
	 */
	public BinaryExpression copy () {
		try {
			BinaryExpression applicant;
			applicant = (BinaryExpression)this.getClass().newInstance();
			applicant.symbol = this.symbol;
			Expressible l;
			Expressible k;
			// Both operands must be set; each is copied through copyExpressible.
			l = this.getLeft().copyExpressible();
			k = this.getRight().copyExpressible();
			applicant.setLeft(l);
			applicant.setRight(k);
			Node left;
			Node right;
			left  = (Node)l;
			right = (Node)k;
			// The right copy becomes the left copy's sibling before both are added as children.
			left.adoptSibling(right);
			applicant.addChild(left);
			applicant.addChild(right);
			return (applicant);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean setLeft (Expressible value) {
		boolean ok = false;
		if (left != value) {
			Expressible oldValue = left;
			if (left != null) {
				// Cleared first so the operand's back call to setLeft(null) sees no change and
				// stops.
				left = null;
				oldValue.setLeftOperator(null);
			}
			left = value;
			if (left != null) {
				left.setLeftOperator(this);
			}
			ok = true;
		}
		return (ok);
	}

	public Expressible getLeft () {
		return (left);
	}

	public boolean setRight (Expressible value) {
		boolean ok = false;
		if (right != value) {
			Expressible oldValue = right;
			if (right != null) {
				// Same order as setLeft, for the right operand.
				right = null;
				oldValue.setRightOperator(null);
			}
			right = value;
			if (right != null) {
				right.setRightOperator(this);
			}
			ok = true;
		}
		return (ok);
	}

	public Expressible getRight () {
		return (right);
	}

	/**
	 * <p>Returns a text snippet of the form <code>( left op right )</code>,
	 * using <code>&lt;missing&gt;</code> for an absent operand.</p>
	 * 
	 * @return the text snippet represented by this expression
	 */
	@Override
	public String toText () {
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("( ");
		if (this.getLeft() == null) {
			sb.append("<missing>");
		} else {
			sb.append(this.getLeft().getKey());
		}
		sb.append(" ");
		sb.append(this.getOperatorSymbol());
		sb.append(" ");
		if (this.getRight() == null) {
			sb.append("<missing>");
		} else {
			sb.append(this.getRight().getKey());
		}
		sb.append(" )");
		return (sb.toString());
	}

	@Override
	public void removeYou () {
		// Releases both operands on both sides before super.removeYou.
		setLeft(null);
		setRight(null);
		super.removeYou();
	}
	@Override
	public Expressible copyExpressible () {
		return (this.copy());
	}
	@Override
	public Assignment copyAssignment () {
		return (this.copy());
	}
}
