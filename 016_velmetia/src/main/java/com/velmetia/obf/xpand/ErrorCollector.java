package com.velmetia.obf.xpand;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.internal.xtend.xtend.parser.XtendError;

/**
 * This class can be used to collect errors during the build process of xpand++
 * files.
 */
public class ErrorCollector implements StatusErrorHandler {

	private List<IStatus> statuses = new LinkedList<IStatus>();

	private List<XtendError> xtendErrors = new LinkedList<XtendError>();

	public ErrorCollector() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleError(XtendError error) {
		// An XtendError is also recorded as an ERROR status, so hasErrors and getErrors cover both
		// kinds.
		statuses.add(new Status(IStatus.ERROR, "com.velmetia.xpandpp", error
				.getMessage()));
		xtendErrors.add(error);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleError(IStatus error) {
		// A plain status goes only into statuses and never appears in getXtendErrors.
		statuses.add(error);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasErrors() {
		// True after any handleError call of either kind, whatever severity the status carries.
		return statuses.isEmpty() == false;
	}

	/**
	 * Returns an unmodifiable list of errors that occured during the collection
	 * process.
	 * 
	 * @return list of IStatus that represent all errors that occured
	 */
	public List<IStatus> getErrors() {
		return Collections.unmodifiableList(statuses);
	}

	/**
	 * Returns an unmodifiable list of the Xtend errors that occured during the
	 * collection process.
	 * 
	 * @return XtendError list that represents the errors
	 */
	public List<XtendError> getXtendErrors() {
		return Collections.unmodifiableList(xtendErrors);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Entries are joined by a comma and newline inside "[ " and " ]"; an empty collector
		// prints "[]".
		if (hasErrors()) {
			buffer.append("[ ");
			boolean first = true;
			for (IStatus error : statuses) {
				if (first == false) {
					buffer.append(",\n");
				} else {
					first = false;
				}
				buffer.append(error.toString());
			}
			buffer.append(" ]");
		} else {
			buffer.append("[]");
		}
		return buffer.toString();
	}

}
