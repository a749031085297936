/*
 * Applies one of three bulk edits to a caller-supplied list: REPLACE clears it and then appends
 * the given elements in order, ADD appends them, and REMOVE removes them one at a time. Subclasses
 * supply the command name and a Parameters subclass that holds the mode, the target list and the
 * elements.
 */
package com.velmetia.umllab.operation;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

public abstract class ListChangeCommand <
	T extends ListChangeCommand.Parameters> extends UmlCommand<T> {

	protected ListChangeCommand(String name, T parameters) {
		super(name, parameters);

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) {

		// mode is never null, because the Parameters constructor rejects it, and each of the three
		// enum values has its own branch.
		switch(getData().mode) {
		case REPLACE:
			return replaceAllElements();
		case ADD:
			return addAllElements();
		case REMOVE:
			return removeAllElements();
		default:

		}
		return Status.OK_STATUS;
	}

	protected IStatus addAllElements() {
		for(Element elem : getData().elements) {
			getData().list.add(elem);
		}
		return Status.OK_STATUS;
	}

	protected IStatus removeAllElements() {
		for(Element elem : getData().elements) {
			// List.remove drops one matching occurrence per element, so a duplicate in the list
			// survives unless it is named twice.
			getData().list.remove(elem);
		}
		return Status.OK_STATUS;
	}

	protected IStatus replaceAllElements() {
		Element[] copy = getData().elements;
		List target = getData().list;
		target.clear();
		for(Element elem : copy) {
			target.add(elem);
		}
		return Status.OK_STATUS;
	}


	public enum Mode {
		REPLACE,
		ADD,
		REMOVE
	}


	public static abstract class Parameters extends UmlCommandArguments {

		public final Element[] elements;
		public final Mode mode;
		public final List list;

		public Parameters(Mode mode, List<?> list, Element ...elements) {
			if(null == mode) {
				throw new IllegalArgumentException("Parameter \"mode\" must not be null");
			}
			this.list = list;
			this.elements = elements;
			this.mode = mode;
		}

	}

}
