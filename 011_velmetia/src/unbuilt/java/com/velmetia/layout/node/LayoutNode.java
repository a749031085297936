/*
 * A layout-tree node wrapping one syntax element. Its childrenSet view yields only the children
 * whose parent is this very node, and it cannot be changed through add or remove. createLayoutNode
 * picks the node type for new elements. createDataStore writes a table record into a CodeLayout
 * holding the element's file name, class name, composed name and start offset.
 */
package com.velmetia.layout.node;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.collections.FilterIterator;
import com.velmetia.features.Adornment;
import com.velmetia.features.ReferenceKind;
import com.velmetia.layouttree.AbstractLayoutNode;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.template.util.TemplateUtil;

import java.util.Iterator;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class LayoutNode extends AbstractLayoutNode<ISyntaxElement>
{

	private String name;

	public LayoutNode(ISyntaxElement t, com.velmetia.layout.LayoutNode<ISyntaxElement> parent)
	{
		super(t, parent);
	}

	@AccessDescriptor(name = "childrenSet", partner = "parent", kind = ReferenceKind.TO_MANY, adornment = Adornment.COMPOSITION)
	public Iterator<LayoutNode> iteratorOfChildrenSet()
	{
		// Filters the inherited children by the identity of their parent, so a child that is
		// listed here but parented elsewhere is skipped.
		return new FilterIterator(getChildren().iterator())
		{
			protected boolean isChildOfOwner(LayoutNode obj)
			{
				return obj.getParent() == LayoutNode.this;
			}

			@Override
			protected boolean accept(Object obj)
			{
				return isChildOfOwner((LayoutNode) obj);
			}
		};
	}

	public void addToChildrenSet(LayoutNode childrenSet)
	{
		throw new UnsupportedOperationException();
	}

	public void removeFromChildrenSet(LayoutNode childrenSet)
	{
		throw new UnsupportedOperationException();
	}

	public int sizeOfChildrenSet()
	{

		int size = 0;
		// Counts by walking the filtered iterator, so the cost grows with all children, not just
		// the accepted ones.
		for (Iterator<LayoutNode> i = iteratorOfChildrenSet(); i.hasNext();)
		{
			i.next();
			size++;
		}
		return size;
	}

	@AccessDescriptor(name = "parent", partner = "childrenSet", kind = ReferenceKind.TO_ONE, adornment = Adornment.PARENT)
	public LayoutNode getParent()
	{
		return (LayoutNode) getUniqueParent();
	}

	@Override
	public AbstractLayoutNode<ISyntaxElement> createLayoutNode(ISyntaxElement t, com.velmetia.layout.LayoutNode<ISyntaxElement> parent)
	{
		// Definitions get an InlinedLayoutNode so they can be flagged as inlined; every other
		// element gets a plain LayoutNode.
		return t instanceof AbstractDefinition ? new InlinedLayoutNode(t, parent) : new LayoutNode(t, parent);
	}

	@Override
	public CodeLayout createDataStore(CodeLayout store)
	{

		SourceRefElement record = LayoutStoreFactory.eINSTANCE.createTable();
		record.setParent(store);
		record.setFileName(getFileName());
		record.setClassName(getClassName());
		record.setName(getName());
		record.setStart(getStart());
		return record;
	}

	public String getFileName()
	{
		ISyntaxElement e = getT();
		return e == null ? "" : e.getFileName();
	}

	public String getName()
	{

		// Built once as "class@file:description" and cached. With no element it stays null, so
		// toString also returns null. describeElement may throw for an element that lacks its own
		// toString.
		if (name == null)
		{

			ISyntaxElement e = getT();
			if (e != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(getClassName());
				sb.append("@").append(getFileName());
				sb.append(":").append(TemplateUtil.describeElement(e));
				name = sb.toString();
			}
		}
		return name;
	}

	public int getStart()
	{
		ISyntaxElement e = getT();
		return e == null ? 0 : e.getStart();
	}

	@Override
	public String toString()
	{
		return getName();
	}

}
