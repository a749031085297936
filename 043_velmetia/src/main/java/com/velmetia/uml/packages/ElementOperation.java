package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import org.eclipse.uml2.uml.Element;

/**
 * An Operation whose <code>Result</code> may be an <code>Element</code>.
 * <p>
 * 
 * @param <P>
 *            the type of the <code>Operation</code>'s operational data
 * @param <R>
 *            the type of the <code>Operation</code>'s <code>Result</code>
 * 
 */
public abstract class ElementOperation<P extends UmlCommandArguments, R>
		extends ResultCommand<P, R> {

	/**
	 * Constructor.
	 * 
	 * @param label     The label of the operation
	 * @param data The data for the operation
	 */
	public ElementOperation(final String label, final P data) {
		super(label, data);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void setResult(final R result) {
		// super.setResult runs for every result, whether it is an Element or not.
		super.setResult(result);
		if (result instanceof Element) {
			Element resultElement = (Element) result;
		}
	}

}
