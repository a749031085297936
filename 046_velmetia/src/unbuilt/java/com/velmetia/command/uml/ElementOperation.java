package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;

import org.eclipse.uml2.uml.Element;

/**
 * Base class for operations whose result may be a UML element.
 */
public abstract class ElementOperation<P extends ModelOperation.Arguments, R> extends
		AbstractResultOperation<P, R> {

	public ElementOperation(String label, P arguments) {
		super(label, arguments);
	}

	/**
	 * Every result goes to AbstractResultOperation.onResult first, whatever its type.
	 */
	@Override
	protected void onResult(R result) {
		super.onResult(result);

		if (result instanceof Element) {
			Element eResult = (Element) result;
		}
	}

}
