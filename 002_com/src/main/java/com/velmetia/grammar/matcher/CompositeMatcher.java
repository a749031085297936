/*
 * Runs several child matchers side by side over the same characters and combines their answers.
 * Each CompositeState creates one fresh state per child with newState and feeds every character to
 * all of them. A child that reports 0 makes the whole step return 0; otherwise the highest child
 * result is returned. A child that fails and implements Exhaustible is marked, so later characters
 * skip it.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.CompositeComponent;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.logic.TriState;

/**
 * Evaluates several expressions against the same inputs.
 */
public final class CompositeMatcher extends CompositeComponent
{

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("synthetic-access")
	class CompositeState extends DelegatingMatcher
	{
		/**
		 * Parallel to children. It becomes true once an Exhaustible child returns -1, and from
		 * then on that child counts as -1 without being called.
		 */
		private boolean[] exhausted;
		private final Component[] children;

		public CompositeState()
		{
			super(CompositeMatcher.this);
			int length = getComponents().size();
			exhausted = new boolean[length];
			children = new Component[components.size()];
			for (int i = 0; i < children.length; i++)
			{
				children[i] = components.get(i).newState();
			}
		}


		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			// Starts at -1, so the step returns -1 when every child fails. For example, results
			// -1, 2, 1 give 2, while a 0 from any child returns at once and the children after it
			// are not advanced for this character.
			int highest = -1;
			int cnt = 0;
			for (Component child : children)
			{
				int result;
				boolean done = exhausted[cnt];
				if (!done)
				{
					result = child.advance(nameBuffer, index, c);
				}
				else
				{
					result = -1;
				}
				switch (result)
				{
				case 0:
				{
					return 0;
				}
				case -1:
				{
					if (child instanceof Exhaustible)
					{
						exhausted[cnt] = true;
					}
					break;
				}
				}
				highest = Math.max(highest, result);
				cnt++;
			}
			return highest;
		}

		/**
		 * Resets only the children that are CharElement instances to the given index and buffer;
		 * all other children keep their progress.
		 */
		public void checkPrefix(int index, char[] nameBuffer)
		{
			for (Component child : children)
			{
				if (child instanceof CharElement)
				{
					CharElement scanner = (CharElement) child;
					scanner.reset(index, nameBuffer);
				}
			
			}
			
		}

	}


	@Override
	public Component newState()
	{
		return new CompositeState();
	}

	@Override
	public void addComponent(Component component)
	{
		super.addComponent(component);
	}


	@Override
	public final int computeMinLength()
	{
		// The shortest child decides; with no children the result stays Integer.MAX_VALUE.
		int result = Integer.MAX_VALUE;
		for (Component child : components)
		{
			result = Math.min(result, child.minLength());
		}
		return result;
	}

	@Override
	protected boolean computeNullable()
	{
		// The composite is nullable as soon as any child is; with no children it is not.
		for (Component child : components)
		{
			if (child.isNullable())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public TriState evaluate(char[] value, boolean duplicate)
	{
		// Both branches return UNDEFINED, whatever terminal holds.
		if (!terminal)
		{
			return TriState.UNDEFINED;
		}
		return TriState.UNDEFINED;
	}
}
