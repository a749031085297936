/*
 * Holds an ordered list of child conventions shared by the AND and OR subclasses. Each subclass
 * decides through addChild how a new child is merged, and through getOperator which symbol
 * separates children in toString.
 */
package com.velmetia.obf.convention;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CompositeConvention extends Convention
{
	private static final long serialVersionUID = 1L;
	
	private final List<Convention> children = new ArrayList<Convention>();
	
	public final void addIfAbsent(Convention c)
	{
		// contains relies on equals, not isEquivalentTo, so an equivalent but distinct child is
		// still added.
		if (!this.getChildren().contains(c))
		{
			this.addChild(c);
		}
	}
	
	public abstract void addChild(Convention c);

	public List<Convention> getChildren()
	{
		return this.children;
	}
	
	public abstract String getOperator();

	@Override
	public boolean isEquivalentTo(Convention c)
	{
		if (!super.isEquivalentTo(c))
		{
			return false;
		}
		
		if (this.getChildren().size() != ((CompositeConvention)c).getChildren().size())
		{
			return false;
		}
		
		// Children are compared pairwise by position, so the same children in another order are
		// not equivalent.
		int i = 0;
		CompositeConvention other = (CompositeConvention) c;
		for (Convention myChild : this.children)
		{
			if (!myChild.isEquivalentTo(other.getChildren().get(i++)))
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());

		// For children A and B under OR this yields the parent text followed by {( A <OR> B )}.
		sb.append("{( ");
		
		for (Iterator<Convention> it = this.children.iterator(); it.hasNext();)
		{
			sb.append(it.next().toString());
			if (it.hasNext())
			{
				sb.append(" ");
				sb.append(this.getOperator());
				sb.append(" ");
			}
		}
		sb.append(" )}");
		
		return sb.toString();
	}
	
	
}
