package com.velmetia.ast;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.layout.LayoutContext;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.ForEachHandler;
import com.velmetia.obf.match.UnsupportedForEachHandler;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

/**
 * Tree node for a loop with a graph, head, optional tail and back, an info block and a set of
 * literals. The literal set is transient and is serialized as literal text.
 */
public class Loop extends TreeNode
{
	private static final long serialVersionUID = 1L;

	/** The loop factory. */
	private static ForEachHandler loopFactory;

	/** The loop mapper. */
	private static UnsupportedForEachHandler loopMapper;

	/** The flag value. */
	private Boolean flagValue;

	/** The graph. */
	private Expressible graph;

	/** The info block. */
	private Block2 info;

	/** The literals, serialized by their text. */
	private transient FHashSet<Literal> literals;

	/** The head. */
	private Variable head;

	/** The tail. */
	private StringValueNode tail;

	/** The back. */
	private Variable back;

	/** Sets the loop factory.
	 * @param loopFactory the loop factory
	 */
	public static void setLoopFactory(ForEachHandler loopFactory)
	{
		Loop.loopFactory = loopFactory;
	}

	/** Sets the loop mapper.
	 * @param loopMapper the loop mapper
	 */
	public static void setLoopMapper(UnsupportedForEachHandler loopMapper)
	{
		Loop.loopMapper = loopMapper;
	}

	/**
	 * Returns the loop factory.
	 * @return the loop factory
	 */
	@Override
	public AbstractRule<? extends TreeNode> getFactory()
	{
		return loopFactory;
	}

	/** Returns the loop mapper.
	 * @return the loop mapper
	 */
	@Override
	public AbstractRule<? extends TreeNode> getAltFactory()
	{
		return loopMapper;
	}

	/**
	 * Lets the given visitor visit this loop.
	 * @param <T> the type of the context
	 * @param visitor the visitor
	 * @param context the context passed to the visitor
	 */
	@Override
	public <T extends Visitable> void accept(Visitor<T> visitor, T context)
	{
		visitor.visit(this, context);
	}

	/** Writes the default fields, then the literal count and each literal's text.
	 * @param out the output stream
	 * @exception IOException if writing fails
	 */
	private void writeObject(ObjectOutputStream out)
	throws IOException
	{
		// Stream layout: the default fields, then an int count, then one UTF string per literal.
		// Two literals "a" and "b" write 2, "a", "b". readObject must read in exactly this order.
		out.defaultWriteObject();
		out.writeInt(literalCount());
		if (literalCount() > 0)
		{
			Iterator it = literalIterator();
			while (it.hasNext())
			{
				Literal literal = (Literal)it.next();
				out.writeUTF(literal.getLiteral());
			}
		}
	}

	/** Reads the default fields, then the literals through the expression cache.
	 * @param in the input stream
	 * @exception IOException if reading fails
	 * @exception ClassNotFoundException if a class cannot be resolved
	 */
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		// Literals are looked up in ExpressionCache by their text rather than deserialized as
		// objects. Equal texts map to the cached Literal, and addLiteral skips a null result.
		in.defaultReadObject();
		int numOfLiterals = in.readInt();
		ExpressionCache cache = ExpressionCache.getInstance();
		for (int i = 0; i < numOfLiterals; i++)
		{
			String literal = in.readUTF();
			Literal l = cache.getExpression(literal);
			addLiteral(l);
		}
	}

	/** Creates a copy of this loop with copies of its parts.
	 * @return the copy
	 */
	public Loop copy3()
	{
		// graph, head and info are dereferenced without checks, so they must be set before
		// copying, while tail and back are optional. Each clone is appended as a child before
		// being assigned. Literals are not copied.
		Loop copy = new Loop();

		Expressible graphClone = graph.duplicateAsExpressible();
		copy.appendChild((TreeNode)graphClone);
		copy.setGraph(graphClone);

		Variable headClone = head.copyVariable();
		copy.appendChild((TreeNode)headClone);
		copy.setHead(headClone);

		if(tail != null)
		{
			StringValueNode tailClone = tail.duplicateStringNode();
			copy.appendChild(tailClone);
			copy.setTail(tailClone);
		}

		if(back != null)
		{
			Variable backClone = back.copyVariable();
			copy.appendChild((TreeNode)backClone);
			copy.setBack(backClone);
		}

		copy.setFlagValue(flagValue);

		Block2 infoClone = (Block2) info.copy();
		copy.appendChild(infoClone);
		copy.setInfo(infoClone);

		// tell the current layout context, if any, about the copy
		LayoutContext templateEngine = ReversePlugin.getInstance().getTemplateEngine();
		if(templateEngine != null)
			templateEngine.replaceNode(this, copy);
		return copy;
	}

	/** Returns the current flag value or null if unset.
	 * @return the current flag value or null if unset
	 */
	public Boolean getFlagValue()
	{
		return flagValue;
	}

	/**Sets the current flag value.
	 * @param flagValue the flag value to set
	 */
	public void setFlagValue(Boolean flagValue)
	{
		this.flagValue = flagValue;
	}

	/** Sets the graph and updates the back reference of the old and new graph.
	 * @param graph the new graph
	 * @return true if the graph changed
	 */
	public boolean setGraph(Expressible graph)
	{
		// Only the graph keeps a back reference to the loop. The field is cleared before the old
		// graph is unlinked, so a re-entrant setGraph from setLoop would find nothing left to
		// unlink.
		boolean changed = false;
		if (this.graph != graph)
		{
			Expressible oldValue = this.graph;
			if (this.graph != null)
			{
				this.graph = null;
				oldValue.setScope((Loop) null);
			}
			this.graph = graph;
			if (graph != null)
			{
				graph.setScope(this);
			}
			changed = true;
		}
		return changed;
	}

	/** Gets the graph.
	 * @return the graph
	 */
	public Expressible getGraph()
	{
		return graph;
	}

	/** Sets the info block.
	 * @param info the info block to set
	 * @return true if the info block changed
	 */
	public boolean setInfo(Block2 info)
	{
		// Like setHead, setTail and setBack, this only swaps the field by identity. It updates no
		// back reference and does not detach the old value from the child list.
		boolean changed = false;

		if(this.info != info)
		{
			this.info = info;
			changed = true;
		}

		return changed;
	}

	/**Gets the info block.
	 * @return the info block
	 */
	public Block2 getInfo()
	{
		return info;
	}

	/** Adds a Literal.
	 * @param literal literal to add
	 * @return true if the literal was added successfully; false otherwise
	 */
	public boolean addLiteral(Literal literal)
	{
		boolean changed = false;

		// Null literals are ignored, and the set is created on the first add.
		if (literal != null)
		{
			if (literals == null)
				literals = new FHashSet();
			changed = literals.add(literal);
		}
		return changed;
	}

	/** Removes a Literal.
	 * @param literal the literal to remove
	 * @return true if the literal was removed successfully; false otherwise
	 */
	public boolean removeLiteral(Literal literal)
	{
		boolean changed = false;

		if (literals != null && literal != null)
		{
			changed = literals.remove(literal);
		}
		return changed;
	}

	/** Removes all literals.
	 */
	public void removeAllLiterals()
	{
		Iterator iterator = literalIterator();
		while (iterator.hasNext())
		{
			removeLiteral((Literal)iterator.next());
		}
	}

	/** Test if Literal exists.
	 * @param literal the literal to test
	 * @return true if the literal exists; false otherwise
	 */
	public boolean hasLiteral(Literal literal)
	{
		if (literals != null && literal != null && literals.contains(literal))
			return true;
		else
			return false;
	}

	/**Gets an iterator over all literals.
	 * @return an iterator over all literals
	 */
	public Iterator<Literal> literalIterator()
	{
		return literals == null ? FEmptyIterator.get() : literals.iterator();
	}

	/**Returns the number of literals.
	 * @return the number of literals
	 */
	public int literalCount()
	{
		return literals == null ? 0 : literals.size();
	}

	/** Sets the head.
	 * @param head the new head
	 * @return true if the head changed
	 */
	public boolean setHead(Variable head)
	{
		boolean changed = false;
		if (this.head != head)
		{
			this.head = head;
			changed = true;
		}
		return changed;
	}

	/** Gets the head.
	 * @return the head
	 */
	public Variable getHead()
	{
		return head;
	}

	/** Sets the tail.
	 * @param tail the tail to set
	 * @return true if the tail changed
	 */
	public boolean setTail(StringValueNode tail)
	{
		boolean changed = false;

		if(this.tail != tail)
		{
			this.tail = tail;
			changed = true;
		}

		return changed;
	}

	/**Gets the tail.
	 * @return the tail
	 */
	public StringValueNode getTail()
	{
		return tail;
	}

	/** Sets the back.
	 * @param back the new back
	 * @return true if the back changed
	 */
	public boolean setBack(Variable back)
	{
		boolean changed = false;
		if (this.back != back)
		{
			this.back = back;
			changed = true;
		}
		return changed;
	}

	/** Gets the back.
	 * @return the back
	 */
	public Variable getBack()
	{
		return back;
	}

	@Override
	public String toString()
	{
		// Prints as "Loop#<hex hash> (<head> in <graph>)". An unset head or graph prints as
		// "null".
		StringBuilder buffer = new StringBuilder(100);
		buffer.append("Loop#");
		buffer.append(Integer.toHexString(hashCode()));
		buffer.append(" (");
		buffer.append(getHead());
		buffer.append(" in ");
		buffer.append(getGraph());
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public void dispose()
	{
		// Only setGraph unlinks a back reference. The other fields are just dropped before the
		// superclass disposal.
		setGraph(null);
		setInfo(null);
		removeAllLiterals();
		setHead(null);
		setTail(null);
		setBack(null);
		super.dispose();
	}

	/**
	 * Delegates to copy3, so its preconditions on graph, head and info apply here too.
	 */
	@Override
	public TreeNode copy()
	{
		return copy3();
	}
}
