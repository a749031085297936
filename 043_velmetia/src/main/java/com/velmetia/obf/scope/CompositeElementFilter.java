package com.velmetia.obf.scope;

import java.util.LinkedList;
import java.util.List;

import com.velmetia.uml.messages.UmlLabMessages;

import org.eclipse.uml2.uml.Element;

/**
 * Encapsulates a chain of composite filters for an
 * {@link AbstractElementScope}.
 * 
 */
public class CompositeElementFilter {

	private final List<ElementFilter> filters = new LinkedList<ElementFilter>();
	/**
	 * Filters are combined with AND unless another operator is set.
	 */
	private LogicalOperator operator = LogicalOperator.AND;

	/**
	 * @return the operator
	 */
	public LogicalOperator getOperator() {
		return operator;
	}

	/**
	 * @param operator
	 *            the operator to set
	 */
	public void setOperator(final LogicalOperator operator) {
		this.operator = operator;
	}

	/**
	 * The method to test whether the given element matches the filters,
	 * combined by the operator.
	 * 
	 * @param element
	 *            The element to test.
	 * @return <code>true</code> if the element does match; <code>false</code>
	 *         otherwise.
	 */
	public boolean matches(final Element element) {
		switch (operator) {
		// With no filters, AND matches every element.
		case AND:
			for (final ElementFilter filter : filters)
				if (!filter.matches(element))
					return false;
			return true;
		// With no filters, OR matches nothing, so culling rejects every element.
		case OR: {
			for (final ElementFilter filter : filters)
				if (filter.matches(element))
					return true;
			return false;
		}
		default:
			// Reached only by a constant added to LogicalOperator without a case here; a null
			// operator makes the switch throw NullPointerException first.
			throw new RuntimeException(UmlLabMessages.ElementsFilter_0);
		}
	}

	/**
	 * The method to test whether the given element does NOT match the filters,
	 * combined by the operator.
	 * 
	 * @param element
	 *            The element to test.
	 * @return <code>true</code> if the element does NOT match; <code>false</code>
	 *         otherwise.
	 */
	public boolean rejects(final Element element) {
		return !matches(element);
	}

	/**
	 * The method to add the given filter to the existing chain.
	 * 
	 * @param filter
	 *            The filter to add.
	 */
	public void addFilter(final ElementFilter filter) {
		// Duplicates are judged by equals(). Filters run in the order added, and evaluation stops
		// at the first filter that decides the result.
		if (!filters.contains(filter))
			filters.add(filter);
	}

	/**
	 * An abstract single element filter.
	 */
	public abstract class ElementFilter {

		/**
		 * ElementFilter is an inner class, so each instance needs an enclosing
		 * CompositeElementFilter.
		 */
		public abstract boolean matches(Element element);
	}

	public enum LogicalOperator {
		AND, OR
	}

}
